/*
 * Registers the binder of a freshly created BluetoothLeService for that component, so
 * AppActivity's bindService receives it. It then builds the activity through its full setup and
 * drains the main looper. Each call creates a new service instance.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.cpp.ble.BluetoothLeService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does for AppActivity what the phone's system does and Robolectric does not: binding hands the
 * activity the real BluetoothLeService's binder.
 */
public final class Phone {

	public static ActivityController<AppActivity> start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.buildService(BluetoothLeService.class, intent).create().get().onBind(intent));
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		// The bound-service callback is posted to the main looper; without idling,
		// mBluetoothLeService would still be null when start returns.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
}
