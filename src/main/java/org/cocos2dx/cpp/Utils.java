package org.cocos2dx.cpp;

import android.content.Context;

/**
 * Helpers shared by the dialogs and the Bluetooth LE service.
 */
public class Utils {

	// Set to follow PRESSURE_MEASUREMENT_CHARACTERISTICS_C instead of
	// PRESSURE_MEASUREMENT_CHARACTERISTICS. BluetoothLeService.initialize() reads it.
	public static boolean USE_CHINA = false;

	public class TIME {
		public int min;
		public int sec;
	}

	public static int PixelFromDP(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
