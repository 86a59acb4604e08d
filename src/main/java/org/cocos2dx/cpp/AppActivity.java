/*
 * Requests fine location on API 23 and later, then binds BluetoothLeService at once without
 * waiting for the user's answer. The service arrives later through mServiceConnection, which
 * stores it and calls initialize(). onDestroy releases that same connection, so the field is
 * usable only between the bind callback and destruction.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.cocos2dx.cpp.ble.BluetoothLeService;

/**
 * Launcher activity: asks for the location permission that LE scanning needs, then binds and
 * initializes BluetoothLeService. The scoreboard's screens live elsewhere.
 */
public class AppActivity extends Activity {

	private static final String TAG = AppActivity.class.getSimpleName();

	/**
	 * Null until onServiceConnected runs after onCreate returns, and null again if the service
	 * process dies; public so tests can read it.
	 */
	public BluetoothLeService mBluetoothLeService;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i(TAG, "BluetoothLeService bound");
			// A failed initialize is only logged: the service stays bound and the field stays set.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					BluetoothLeService.PERMISSION_REQUEST_FINE_LOCATION);
		}
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(mServiceConnection);
		super.onDestroy();
	}
}
