/*
 * Starts AppActivity through Phone.start so that binding returns the real service. It then checks
 * the location request and its code, and that initialize() ran: it sets the static context to the
 * bound service itself and fills the static adapter. Last, it checks that destroying the activity
 * unbinds exactly one connection.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.cocos2dx.cpp.ble.BluetoothLeService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void startBindsAndInitializesTheServiceAndDestroyUnbinds() {
		ActivityController<AppActivity> controller = Phone.start();
		AppActivity activity = controller.get();

		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(BluetoothLeService.PERMISSION_REQUEST_FINE_LOCATION,
				shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNotNull(activity.mBluetoothLeService);
		assertSame(activity.mBluetoothLeService, BluetoothLeService.mContext);
		assertNotNull(BluetoothLeService.mBluetoothAdapter);

		controller.destroy();
		// One unbound connection: the activity's own mServiceConnection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
