package org.cocos2dx.cpp.ble;

/**
 * GATT UUIDs that BluetoothLeService follows.
 */
public class BLEGattAttributes {

	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	public static final String BATTERY_CHARACTERISTICS = "00002a19-0000-1000-8000-00805f9b34fb";

	// The sensor's own service and pressure characteristics: set these to the device's values.
	public static final String PRESSURE_MEASUREMENT_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static final String PRESSURE_MEASUREMENT_CHARACTERISTICS = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static final String PRESSURE_MEASUREMENT_CHARACTERISTICS_C = "0000fff2-0000-1000-8000-00805f9b34fb";
}
