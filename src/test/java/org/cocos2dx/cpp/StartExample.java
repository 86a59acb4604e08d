package org.cocos2dx.cpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric and prints what it logs (README: "Start"). Its name keeps it
 * out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		AppActivity activity = Phone.start().get();
		System.out.println("AppActivity started; service: " + activity.mBluetoothLeService);
	}
}
