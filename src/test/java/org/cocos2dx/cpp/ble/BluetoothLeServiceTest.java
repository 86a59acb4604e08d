/*
 * Exercises BluetoothLeService through Robolectric shadows, with each test getting an initialized
 * service from Phone.start. Tests drive scans and connections and fire GATT events directly on the
 * callback the service handed to connectGatt. They then check the broadcasts collected from the
 * application. Connections live in numbered slots 0 to 3, and the GATT broadcasts carry their slot
 * in INTENT_INDEX_DATA.
 */
package org.cocos2dx.cpp.ble;

import static org.cocos2dx.cpp.ble.BluetoothLeService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.cpp.Phone;
import org.cocos2dx.cpp.Utils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

	private static final String SENSOR = "00:11:22:33:44:55";
	private static final String OTHER = "00:11:22:33:44:66";
	private static final UUID CCC = UUID.fromString(BLEGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

	private Application app;
	private BluetoothLeService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Phone.start().get().mBluetoothLeService;
	}

	/**
	 * All broadcasts sent so far with the given action, in sending order; if none match, the list
	 * is empty.
	 */
	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	/**
	 * The newest broadcast of an action; with none sent, get(-1) throws IndexOutOfBoundsException.
	 */
	private Intent last(String action) {
		List<Intent> found = broadcasts(action);
		return found.get(found.size() - 1);
	}

	/**
	 * Advances the main looper's clock and runs every task that falls due, which is how the 5 s
	 * scan timer is reached.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * connect returns before the gatt is stored; a main-looper task fills the slot, so the looper
	 * is idled before the slot is read.
	 */
	private BluetoothGatt connect(String address, int slot) {
		assertTrue(service.connect(address, slot, false));
		shadowOf(Looper.getMainLooper()).idle();
		return service.getBluetoothGatt(slot);
	}

	private static BluetoothGattCallback callback(BluetoothGatt gatt) {
		return shadowOf(gatt).getGattCallback();
	}

	/**
	 * Builds a readable, notifiable characteristic carrying a CCC descriptor for
	 * setCharacteristicNotification to write. Ints are cut to bytes, so 0xFF is stored as -1 and
	 * 200 as -56; the broadcasts still show 200, so the service reads them unsigned.
	 */
	private static BluetoothGattCharacteristic characteristic(UUID uuid, int... value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		byte[] bytes = new byte[value.length];
		for (int i = 0; i < value.length; i++) {
			bytes[i] = (byte) value[i];
		}
		characteristic.setValue(bytes);
		return characteristic;
	}

	@Test
	public void scanRunsFiveSecondsOrUntilStoppedAndIgnoresAStartDuringAScan() {
		ScanCallback callback = new ScanCallback() {};
		ShadowBluetoothLeScanner scanner = shadowOf(BluetoothLeService.mBluetoothAdapter.getBluetoothLeScanner());

		service.scanLeDevice(true, callback, null);
		// A second start during a running scan is ignored: only the first callback is registered.
		service.scanLeDevice(true, new ScanCallback() {}, null);
		assertEquals(Collections.singleton(callback), scanner.getScanCallbacks());
		idleFor(4);
		assertEquals(0, broadcasts(ACTION_SCAN_FINISH).size());
		// At the fifth second the timer stops the scan, broadcasts ACTION_SCAN_FINISH and
		// unregisters the callback.
		idleFor(1);
		assertEquals(1, broadcasts(ACTION_SCAN_FINISH).size());
		assertTrue(scanner.getScanCallbacks().isEmpty());

		// A stop ends the scan at once and cancels its timer, so a new scan runs its full 5 s.
		service.scanLeDevice(true, callback, null);
		idleFor(2);
		service.scanLeDevice(false, callback, null);
		assertEquals(2, broadcasts(ACTION_SCAN_FINISH).size());
		assertTrue(scanner.getScanCallbacks().isEmpty());
		service.scanLeDevice(true, callback, null);
		// Timeline: the second scan starts at 5 s and is stopped at 7 s, and the third starts at 7
		// s. A surviving timer from the second scan would fire at 10 s. At 11 s there are still
		// only two finishes, and the third comes at 12 s.
		idleFor(4);
		assertEquals(2, broadcasts(ACTION_SCAN_FINISH).size());
		assertFalse(scanner.getScanCallbacks().isEmpty());
		idleFor(1);
		assertEquals(3, broadcasts(ACTION_SCAN_FINISH).size());
	}

	@Test
	public void connectStoresTheGattInItsSlotAndBroadcastsConnectionChanges() {
		// A null address is refused outright.
		assertFalse(service.connect(null, 0, false));
		assertTrue(service.connect(SENSOR, 2, false));
		// Still empty: storing the gatt in slot 2 waits for the main looper.
		assertNull(service.getBluetoothGatt(2));
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothGatt gatt = service.getBluetoothGatt(2);
		assertEquals(SENSOR, gatt.getDevice().getAddress());

		BluetoothGattService pressure = new BluetoothGattService(
				UUID.fromString(BLEGattAttributes.PRESSURE_MEASUREMENT_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// Registered before the connection so that the discovery that follows it finds this
		// service and broadcasts ACTION_GATT_SERVICES_DISCOVERED.
		shadowOf(gatt).addDiscoverableService(pressure);
		shadowOf(gatt).notifyConnection(SENSOR);
		Intent connected = last(ACTION_GATT_CONNECTED);
		assertEquals(2, connected.getIntExtra(INTENT_INDEX_DATA, -1));
		assertEquals(SENSOR, connected.getStringExtra(INTENT_ADDRESS_DATA));
		assertEquals(2, last(ACTION_GATT_SERVICES_DISCOVERED).getIntExtra(INTENT_INDEX_DATA, -1));
		assertEquals(Collections.singletonList(pressure), service.getSupportedGattServices(2));
		// An unused slot returns null, not an empty list.
		assertNull(service.getSupportedGattServices(0));

		shadowOf(gatt).notifyDisconnection(SENSOR);
		assertEquals(SENSOR, last(ACTION_GATT_DISCONNECTED).getStringExtra(INTENT_ADDRESS_DATA));
		assertEquals(2, last(ACTION_GATT_DISCONNECTED).getIntExtra(INTENT_INDEX_DATA, -1));

		// A failed connection (status 133) is also sent as a disconnect, and its gatt is closed.
		callback(gatt).onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
		// Two disconnects now, both for slot 2: the ordinary one and the one with status 133.
		assertEquals(2, broadcasts(ACTION_GATT_DISCONNECTED).size());
		assertEquals(2, last(ACTION_GATT_DISCONNECTED).getIntExtra(INTENT_INDEX_DATA, -1));
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void pressureNotificationsBroadcastTheSensorsPositionsAndData() {
		BluetoothGatt gatt = connect(SENSOR, 1);
		BluetoothGattCharacteristic pressure = characteristic(UUID_PRESSURE_MEASUREMENT,
				0x01, 0x02, 0x0A, 0xFF, 0x10, 0x20, 0xA3, 7, 200);
		// Enabling notifications writes ENABLE_NOTIFICATION_VALUE into the CCC descriptor.
		service.setCharacteristicNotification(pressure, true, 1);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, pressure.getDescriptor(CCC).getValue());

		callback(gatt).onCharacteristicChanged(gatt, pressure);
		// Worked bytes: the first six form the MAC as upper-case hex joined by colons. Byte 6,
		// 0xA3, splits into high nibble 10 for POS1 and low nibble 3 for POS2. Bytes 7 and 8 give
		// DATA1 7 and DATA2 200. The kind is the characteristic's UUID string.
		Intent data = last(ACTION_DATA_AVAILABLE);
		assertEquals(1, data.getIntExtra(INTENT_INDEX_DATA, -1));
		assertEquals(BLEGattAttributes.PRESSURE_MEASUREMENT_CHARACTERISTICS, data.getStringExtra(INTENT_EXTRA_KIND));
		assertEquals("01:02:0A:FF:10:20", data.getStringExtra(INTENT_MAC_DATA));
		assertEquals("10", data.getStringExtra(INTENT_EXTRA_POS1));
		assertEquals("3", data.getStringExtra(INTENT_EXTRA_POS2));
		assertEquals("7", data.getStringExtra(INTENT_EXTRA_DATA1));
		assertEquals("200", data.getStringExtra(INTENT_EXTRA_DATA2));

		// Shorter than nine bytes: the MAC so far, with positions and data left at 0.
		pressure.setValue(new byte[] { 1, 2, 3 });
		callback(gatt).onCharacteristicChanged(gatt, pressure);
		data = last(ACTION_DATA_AVAILABLE);
		// Each byte read is followed by a colon, so three bytes leave a trailing one.
		assertEquals("01:02:03:", data.getStringExtra(INTENT_MAC_DATA));
		assertEquals("0", data.getStringExtra(INTENT_EXTRA_POS1));
	}

	@Test
	public void useChinaFollowsTheOtherPressureCharacteristic() {
		// USE_CHINA is static and read by initialize(), so it is set before re-initializing. It is
		// reset in finally to keep other tests on the standard characteristic.
		Utils.USE_CHINA = true;
		try {
			service.initialize();
			BluetoothGatt gatt = connect(SENSOR, 0);
			BluetoothGattCharacteristic standard = characteristic(UUID_PRESSURE_MEASUREMENT, 1, 2, 3, 4, 5, 6, 0x35, 1, 2);
			service.setCharacteristicNotification(standard, true, 0);
			// With the flag on, the standard characteristic is not followed: its descriptor is
			// never written, and its changes broadcast no kind.
			assertNull(standard.getDescriptor(CCC).getValue());
			callback(gatt).onCharacteristicChanged(gatt, standard);
			assertFalse(last(ACTION_DATA_AVAILABLE).hasExtra(INTENT_EXTRA_KIND));

			BluetoothGattCharacteristic china = characteristic(UUID_PRESSURE_MEASUREMENT_C, 1, 2, 3, 4, 5, 6, 0x35, 1, 2);
			callback(gatt).onCharacteristicChanged(gatt, china);
			Intent data = last(ACTION_DATA_AVAILABLE);
			assertEquals(BLEGattAttributes.PRESSURE_MEASUREMENT_CHARACTERISTICS_C, data.getStringExtra(INTENT_EXTRA_KIND));
			// 0x35 gives low nibble 5 for POS2.
			assertEquals("5", data.getStringExtra(INTENT_EXTRA_POS2));
		} finally {
			Utils.USE_CHINA = false;
		}
	}

	@Test
	public void batteryReadsAndRssiBroadcastTheirValues() {
		BluetoothGatt gatt = connect(SENSOR, 3);
		// Seven bytes: the six-byte MAC, then battery level 87.
		BluetoothGattCharacteristic battery = characteristic(UUID_BATTERY_SERVICE, 1, 2, 3, 4, 5, 6, 87);
		// The characteristic is attached to a service with the standard Battery Service UUID
		// 0x180F before it is read.
		new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(battery);
		assertTrue(shadowOf(gatt).readIncomingCharacteristic(battery));
		Intent data = last(ACTION_DATA_AVAILABLE);
		assertEquals(BLEGattAttributes.BATTERY_CHARACTERISTICS, data.getStringExtra(INTENT_EXTRA_KIND));
		assertEquals("87", data.getStringExtra(INTENT_EXTRA_DATA1));
		assertEquals("01:02:03:04:05:06", data.getStringExtra(INTENT_MAC_DATA));

		// Without the level byte only the slot is sent.
		battery.setValue(new byte[] { 1, 2, 3, 4, 5, 6 });
		callback(gatt).onCharacteristicChanged(gatt, battery);
		assertFalse(last(ACTION_DATA_AVAILABLE).hasExtra(INTENT_EXTRA_KIND));
		assertEquals(3, last(ACTION_DATA_AVAILABLE).getIntExtra(INTENT_INDEX_DATA, -1));

		shadowOf(gatt).setRssi(-60);
		// readRssi on slot 3 broadcasts the slot and the -60 set on the shadow.
		service.readRssi(3);
		Intent rssi = last(ACTION_RSSI_DATA);
		assertEquals(3, rssi.getIntExtra(INTENT_INDEX_DATA, -1));
		assertEquals(-60, rssi.getIntExtra(INTENT_RSSI_VALUE, 0));
	}

	@Test
	public void slotsCountSwapAndRemoveSensors() {
		connect("00:00:00:00:00:00", 0);
		connect("00:00:00:00:00:02", 2);
		connect("00:00:00:00:00:03", 3);
		// Slots 0 and 1 count as blue and slots 2 and 3 as red. With slots 0, 2 and 3 filled, that
		// gives 1 blue, 2 red and 3 devices.
		assertEquals(1, service.getBlueCount());
		assertEquals(2, service.getRedCount());
		assertEquals(3, service.getDeviceCount());
		assertArrayEquals(new boolean[] { true, false, true, true }, service.getConnArray());
		assertEquals(2, service.getDeviceIndex("00:00:00:00:00:02"));
		assertEquals(-1, service.getDeviceIndex(SENSOR));

		assertFalse(service.swapGattMap(0, 0));
		assertTrue(service.swapGattMap(0, 1));
		assertArrayEquals(new boolean[] { false, true, true, true }, service.getConnArray());
		assertEquals("00:00:00:00:00:00", service.getDevice(1).getAddress());
		assertNull(service.getDevice(0));
		// The emptied slot keeps its key: counted as connected, not as a device.
		assertEquals(4, service.getConnectedDevice());
		assertEquals(3, service.getDeviceCount());

		// Returns the slot the address was in. A second removal finds nothing and gives -1, and
		// the red count drops to 1.
		assertEquals(2, service.removeBluetoothGatt("00:00:00:00:00:02"));
		assertEquals(-1, service.removeBluetoothGatt("00:00:00:00:00:02"));
		assertEquals(1, service.getRedCount());
	}

	@Test
	public void disconnectAndCloseEmptyTheSlots() {
		BluetoothGatt first = connect(SENSOR, 0);
		BluetoothGatt second = connect(OTHER, 1);
		shadowOf(first).notifyConnection(SENSOR);
		shadowOf(second).notifyConnection(OTHER);

		// disconnect(0) touches only slot 0; disconnectAll then reaches the other connection.
		service.disconnect(0);
		assertFalse(shadowOf(first).isConnected());
		assertTrue(shadowOf(second).isConnected());
		service.disconnectAll();
		assertFalse(shadowOf(second).isConnected());

		// close both closes the gatt and empties its slot, so one connected device remains.
		service.close(0);
		assertTrue(shadowOf(first).isClosed());
		assertNull(service.getBluetoothGatt(0));
		assertEquals(1, service.getConnectedDevice());

		// What the system does once AppActivity unbinds.
		service.onUnbind(new Intent(app, BluetoothLeService.class));
		assertTrue(shadowOf(second).isClosed());
		assertEquals(0, service.getConnectedDevice());
	}

	@Test
	public void pairingReachesTheDevice() throws Exception {
		BluetoothDevice device = BluetoothLeService.mBluetoothAdapter.getRemoteDevice(SENSOR);
		// createBond reports false until the shadow is told the bond was created. removeBond
		// succeeds once, then returns false once the state is BOND_NONE.
		assertFalse(service.createBond(device));
		shadowOf(device).setCreatedBond(true);
		assertTrue(service.createBond(device));
		assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
		assertTrue(service.removeBond(device));
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
		assertFalse(service.removeBond(device));
	}
}
