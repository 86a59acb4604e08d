/*
 * Android bound service that scans for Bluetooth LE devices, keeps GATT connections in a map keyed
 * by a caller-chosen slot index, and turns every GATT event into a broadcast intent. A client
 * binds, gets the instance through LocalBinder and must call initialize() before anything else,
 * because that sets the pressure UUID, adapter, context and handler the other methods use.
 * scanLeDevice runs a timed scan, connect stores a new gatt in mBluetoothGattMap from the main
 * thread, and mGattCallback reports connection, discovery, reads, notifications and RSSI. Each
 * report carries the slot found by getDeviceIndex from the device address, so the map is the
 * shared state tying requests to results.
 */
package org.cocos2dx.cpp.ble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.cpp.Utils;

/**
 * Service for managing connection and data communication with a GATT server hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
		
	/**
	 * Actions of the intents sent through sendBroadcast by the broadcastUpdate overloads;
	 * receivers register for these strings to get connection, data, RSSI and scan-end events.
	 */
	public static final String ACTION_GATT_CONNECTED     = "com.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED  = "com.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String ACTION_GATT_DISCONNECT = "com.bluetooth.le.ACTION_GATT_DISCONNECT";
	public static final String ACTION_GATT_CONNECT = "com.bluetooth.le.ACTION_GATT_CONNECT";
	public static final String ACTION_RSSI_DATA = "com.bluetooth.le.ACTION_RSSI_DATA";
	public static final String ACTION_SCAN_FINISH = "com.bluetooth.le.ACTION_SCAN_FINISH";
	
	
	/**
	 * Extra keys. INTENT_INDEX_DATA holds an int slot (-1 when no map entry has the address), RSSI
	 * value and status are ints, and the KIND, POS, DATA and MAC extras are all Strings, so they
	 * must be read with getStringExtra.
	 */
	public static final String INTENT_RSSI_VALUE = "com.bluetooth.le.INTENT_RSSI_VALUE";
	public static final String INTENT_RSSI_STATUS = "com.bluetooth.le.INTENT_RSSI_STATUS";
	public static final String INTENT_ADDRESS_DATA = "com.bluetooth.le.INTENT_ADDRESS_DATA";
	public static final String INTENT_MAC_DATA = "com.bluetooth.le.INTENT_MAC_DATA";
	public static final String INTENT_INDEX_DATA = "com.bluetooth.le.INTENT_INDEX_DATA";
	public static final String INTENT_EXTRA_KIND = "com.bluetooth.le.INTENT_EXTRA_KIND";
	public static final String INTENT_EXTRA_POS1 = "com.bluetooth.le.INTENT_EXTRA_POS1";
	public static final String INTENT_EXTRA_POS2 = "com.bluetooth.le.INTENT_EXTRA_POS2";
	public static final String INTENT_EXTRA_DATA1 = "com.bluetooth.le.INTENT_EXTRA_DATA1";		
	public static final String INTENT_EXTRA_DATA2 = "com.bluetooth.le.INTENT_EXTRA_DATA2";		
	/**
	 * Count of leading payload bytes that hold the device address, which also makes it the index
	 * of the first byte after the address.
	 */
	private static final int DEVICE_ADDR = 6;




	
    /**
     * Parsed from BLEGattAttributes strings; initialize() picks either this UUID or
     * UUID_PRESSURE_MEASUREMENT_C as curr_uuid depending on Utils.USE_CHINA.
     */
    public final static UUID UUID_PRESSURE_MEASUREMENT =
    		UUID.fromString(BLEGattAttributes.PRESSURE_MEASUREMENT_CHARACTERISTICS);

    
    /**
     * Compared against characteristic UUIDs, in both payload parsing and notification setup, to
     * pick the battery branch.
     */
    public final static UUID UUID_BATTERY_SERVICE =
    		UUID.fromString(BLEGattAttributes.BATTERY_CHARACTERISTICS);

	
	
    public final static UUID UUID_PRESSURE_MEASUREMENT_C =
    		UUID.fromString(BLEGattAttributes.PRESSURE_MEASUREMENT_CHARACTERISTICS_C);


	private final static String TAG = BluetoothLeService.class.getSimpleName();
	/**
	 * Characteristic UUID treated as pressure data; it is null until initialize() runs, and
	 * broadcastUpdate and setCharacteristicNotification call equals on it, so initialize() must
	 * come first.
	 */
	UUID curr_uuid;
	String curr_strUUID;
	private static final boolean DEBUG = true;
	public static final int PERMISSION_REQUEST_FINE_LOCATION =0;
	public static final int PERMISSION_REQUEST_COARSE_LOCATION =1;
	public static final int STATE_DISCONNECT = 0;
	public static final int STATE_CONNECT = 1;
	public static final int MAX_DEVICE = 4;
    /**
     * Length in milliseconds of a scan started by scanLeDevice before the posted stop runs.
     */
    private static final long SCAN_PERIOD = 5000;



	/**
	 * Stops a second start from running while a scan is active; cleared by the timed stop or by a
	 * manual stop.
	 */
	private boolean mScanning = false;
	/**
	 * Set to this service in initialize(); connect passes it to connectGatt.
	 */
	public static Context mContext;
	public static BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	/**
	 * Slot index to gatt. A key can map to null after swapGattMap, and entries stay after a
	 * disconnect until close(int), close() or removeBluetoothGatt takes them out.
	 */
	private HashMap<Integer, BluetoothGatt> mBluetoothGattMap = new HashMap<>();
	private static final int PRESS_SENOR_POS = 1;
	private static final int PRESS_POWER = 2;



	static ArrayList<BluetoothGatt> mBluetoothGattList = new ArrayList<BluetoothGatt>();

	/**
	 * Created in initialize() with the calling thread's looper; it holds only the delayed scan
	 * stop, which scanLeDevice(false) cancels.
	 */
	private Handler mHandler;
 	private BluetoothLeScanner mBLEScanner;


   // Implements callback methods for GATT events that the app cares about. For example,connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
  
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        	
			// A status of 133 is a failed connection: listeners get a disconnect event and the gatt
			// is closed.
			if(status == 133 )
			{
				Log.w(TAG, "onConnectionStateChange status : " + status );
				broadcastUpdate(ACTION_GATT_DISCONNECTED, gatt.getDevice());
				gatt.close();
				return;
			}

        	if( DEBUG ) Log.d(TAG, "[mGattCallback / onConnectionStateChange] status = "+status+" newState = "+newState);
			
            String intentAction;
            // On connect, listeners are told first and service discovery starts next; its result
            // comes back in onServicesDiscovered. States other than connected and disconnected
            // produce no broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = BluetoothLeService.ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction, gatt.getDevice());
                if(DEBUG) Log.i(TAG, "Connected to GATT server.");
                if(DEBUG) Log.i(TAG, "Attempting to start service discovery:"+ gatt.discoverServices());
            
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only a broadcast: the gatt stays open and in the map until the owner calls
                // close(int).
                intentAction = ACTION_GATT_DISCONNECTED;
                if(DEBUG) Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction, gatt.getDevice());
            }
            
           
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so listeners never see
            // ACTION_GATT_SERVICES_DISCOVERED for that device.
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice());
            } else {
                if(DEBUG) Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Reads that do not succeed are dropped without any broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic,gatt.getDevice());
				if(DEBUG) Log.i(TAG, "read : ACTION_DATA_AVAILABLE received: "+ characteristic.getUuid());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			// Fires for notifications enabled through setCharacteristicNotification and goes
			// through the same parsing as a read result.
			if(DEBUG) Log.i(TAG, "change : ACTION_DATA_AVAILABLE received: "+ characteristic.getUuid());
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic,gatt.getDevice());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Answers readRssi(index); a failed read sends nothing.
            if( status == BluetoothGatt.GATT_SUCCESS ){
            	broadcastUpdate(ACTION_RSSI_DATA, gatt.getDevice(), rssi, status);
            }
        }
        
    };

    /**
     * Bare intent with no extras; used only for ACTION_SCAN_FINISH.
     */
    private void broadcastUpdate(final String action){

        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
    
    
    /**
     * The slot is looked up by address at send time, so a gatt not yet stored by connect's posted
     * runnable gives index -1.
     */
    private void broadcastUpdate(final String action, final BluetoothDevice device){

        final Intent intent = new Intent(action);
        intent.putExtra(INTENT_INDEX_DATA, getDeviceIndex(device.getAddress()));
        intent.putExtra(INTENT_ADDRESS_DATA, device.getAddress());
        sendBroadcast(intent);
    }
    
    /**
     * Unlike the connection overload, this one carries no address extra, only slot, RSSI and
     * status.
     */
    private void broadcastUpdate(final String action, final BluetoothDevice device, int rssi, int status){

        final Intent intent = new Intent(action);
        intent.putExtra(INTENT_INDEX_DATA, getDeviceIndex(device.getAddress()));
        intent.putExtra(INTENT_RSSI_VALUE, rssi);
        intent.putExtra(INTENT_RSSI_STATUS, status);
        sendBroadcast(intent);
    }


    /**
     * Example pressure payload 11 22 33 44 55 66 A3 10 FF gives MAC "11:22:33:44:55:66", pos1 10,
     * pos2 3, data1 16, data2 255. A payload of 3 bytes gives "11:22:33:" and all four fields 0.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic,final BluetoothDevice device){
        final Intent intent = new Intent(action);
        intent.putExtra(INTENT_INDEX_DATA, getDeviceIndex(device.getAddress()));

        // The pressure branch is chosen by curr_uuid, so which pressure characteristic counts
        // depends on the UUID initialize() selected.
        if (curr_uuid.equals(characteristic.getUuid()) ) {
			if( DEBUG ) Log.d(TAG,"[jdoe] PRESSURE_MEASUREMENT broadcast!!!!");

            final byte[] data = characteristic.getValue();

            // 6 address bytes as "XX:XX:XX:XX:XX:XX"
            StringBuilder stringBuilder = new StringBuilder(17);

            // These defaults of 0 are what gets sent when the payload has fewer than 9 bytes.
            int    pos1 = 0;
            int    pos2 = 0;
            int    data1 = 0;
            int    data2 = 0;

            if (data != null && data.length > 0) {


                // Only the first six bytes are formatted; the loop breaks after byte index 5 so
                // that no colon follows the last address byte.
                for(int i=0 ; i < data.length; i++){


                    if( i < DEVICE_ADDR ) {
                        // With a Byte argument, %02X formats negative bytes as unsigned, so 0xA3
                        // becomes "A3".
                        stringBuilder.append(String.format("%02X", data[i]));

                        if(i != 5) {
                        	stringBuilder.append(":");

                        }else {
                            break;
                        }
                    }

                }

				if (data.length > DEVICE_ADDR + 2) {
					// pos1 and pos2 are the high and low nibbles of data[6]: 0xA3 gives pos1 10
					// and pos2 3. data1 and data2 are masked with 0xff and so stay in 0..255.
					pos1 = (data[DEVICE_ADDR] >> 4) & 0x0f;
	                pos2 = data[DEVICE_ADDR] & 0x0f;

	                data1 = data[7] & 0xff;
	                data2 = data[8] & 0xff;
				}
              }

            // The KIND extra carries the string form of curr_uuid so receivers can tell the
            // pressure variant.
            intent.putExtra(INTENT_EXTRA_KIND, curr_strUUID);
            intent.putExtra(INTENT_EXTRA_POS1, String.valueOf(pos1));
            intent.putExtra(INTENT_EXTRA_POS2, String.valueOf(pos2));
            intent.putExtra(INTENT_EXTRA_DATA1, String.valueOf(data1));
            intent.putExtra(INTENT_EXTRA_DATA2, String.valueOf(data2));
			intent.putExtra(INTENT_MAC_DATA, stringBuilder.toString());
        }else if (UUID_BATTERY_SERVICE.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();

            StringBuilder stringBuilder = new StringBuilder(17);

            if (data != null && data.length > 0) {

                for(int i=0 ; i < data.length; i++){


                    if( i < DEVICE_ADDR ) {
                        stringBuilder.append(String.format("%02X", data[i]));

                        if(i != 5) {
                            stringBuilder.append(":");

                        }else {
                            break;
                        }
                    }

                }


                if (data.length > DEVICE_ADDR) {
                    int    data1 = data[DEVICE_ADDR] & 0xff;
                    intent.putExtra(INTENT_EXTRA_KIND, BLEGattAttributes.BATTERY_CHARACTERISTICS);
                    intent.putExtra(INTENT_EXTRA_DATA1, String.valueOf(data1));
                    intent.putExtra(INTENT_MAC_DATA, stringBuilder.toString());
                }

            }

        }
        // Sent for every characteristic. One matching neither UUID still yields
        // ACTION_DATA_AVAILABLE carrying just the slot index.
        sendBroadcast(intent);
    }

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Gives same-process clients a direct reference to the running service so they can call
		 * its methods.
		 */
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Closing on unbind releases every gatt and empties the map, so all slot assignments are lost
	 * once the client unbinds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that BluetoothGatt.close() is called
		// such that resources are cleaned up properly.  In this particular example, close() is
		// invoked when the UI is disconnected from the Service.
		close();
		return super.onUnbind(intent);
	}

	
	/**
	 * The UUID choice is made before the Bluetooth checks, so curr_uuid is set even when
	 * initialize() returns false. A false return means no manager, no adapter or, from Lollipop
	 * on, no LE scanner, which is reported with a toast.
	 */
	public boolean initialize() {
		if (Utils.USE_CHINA){
			curr_uuid = UUID_PRESSURE_MEASUREMENT_C;
			curr_strUUID = BLEGattAttributes.PRESSURE_MEASUREMENT_CHARACTERISTICS_C;
		}else{
			curr_uuid = UUID_PRESSURE_MEASUREMENT;
			curr_strUUID = BLEGattAttributes.PRESSURE_MEASUREMENT_CHARACTERISTICS;
		}
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
		mContext = this;
		// new Handler() needs the calling thread to have a looper, so initialize() must be called
		// from such a thread, usually the main thread.
		mHandler = new Handler();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (mBLEScanner == null) {
				Toast.makeText(this, "Can not find BLE Scanner", Toast.LENGTH_SHORT).show();
				return false;
			}

		}
        if( DEBUG ) Log.d(TAG, "[BLE initialize Success]");
         return true;
    }
	
	// Pairring
	public boolean createBond(BluetoothDevice device) throws Exception 
	{
	    // Looks up the public createBond method by name and invokes it on the device. Lookup or
	    // invoke failures propagate to the caller, and the result is unboxed as Boolean.
	    Class<?> cls = Class.forName("android.bluetooth.BluetoothDevice");
	     
	    Method createBondMethod = cls.getMethod("createBond");
	    return (Boolean) createBondMethod.invoke(device);
	 }
	
	// Cencel pairring
	public boolean removeBond(BluetoothDevice device) throws Exception 
	{
	    // Same reflective pattern as createBond, calling removeBond on the device.
	    Class<?> cls = Class.forName("android.bluetooth.BluetoothDevice");
	     
	    Method removeBondMethod = cls.getMethod("removeBond");
	    return (Boolean) removeBondMethod.invoke(device);
	 }


	/**
	 * Linear search of the map for the first non-null gatt whose device address equals the
	 * argument. Its key is returned, or -1 when the map is empty or nothing matches.
	 */
	public int getDeviceIndex(String address)
	{
		int index = -1;
		if (mBluetoothGattMap != null && mBluetoothGattMap.size() > 0) {
			for(Integer i : mBluetoothGattMap.keySet()) {
				BluetoothGatt mb = mBluetoothGattMap.get(i);
				if( mb != null && mb.getDevice().getAddress().equals(address) ) {
					index = i.intValue();
					break;
				}
			}
		}
		return index;

	}
	/**
	 * Counts keys, including keys whose value is null after a swap, so it can be larger than
	 * getDeviceCount.
	 */
	public int getConnectedDevice()
	{
		return  mBluetoothGattMap.size() ;
	}




    
    /**
     * Returns null when the slot is missing or holds null, so callers must check before using the
     * device.
     */
    public BluetoothDevice getDevice(int i)
    {
    	Log.i(TAG,"[getDevice] index : "+i+" / mBluetoothGattMap.get(index) = "+String.valueOf(mBluetoothGattMap.get(i)));
    	if (mBluetoothGattMap != null && mBluetoothGattMap.size() > 0 && mBluetoothGattMap.get(i) != null) {
    		Log.i(TAG,"[getDevice] mBluetoothGattMap.get(index).getDevice() = "+mBluetoothGattMap.get(i).getDevice());
    		return mBluetoothGattMap.get(i).getDevice();
    	}
    	return null;
    }
    
    public BluetoothGatt getBluetoothGatt(int index)
    {
    	if (mBluetoothGattMap != null && mBluetoothGattMap.size() > 0 && mBluetoothGattMap.get(index)!= null) {
            return mBluetoothGattMap.get(index);
    	}
    	return null;
    }

    
    /**
     * Checks slots 0 to MAX_DEVICE-1 only and removes the first one whose device address matches,
     * returning its slot or -1. The gatt is neither disconnected nor closed here.
     */
    public int removeBluetoothGatt(String address)
    {

		int idx =-1;
		for( int i=0; i < MAX_DEVICE ; i++ ) {
			if( getBluetoothGatt(i) != null ) {
				if( getDevice(i).getAddress().equals(address)) {
                    idx = i;
                    mBluetoothGattMap.remove(i);
                    break;
				}
			}
		}
    	return idx;
    }

    /**
     * Swapping a filled slot with an empty one leaves the empty side as a key mapping to null. For
     * example, swapping 0 and 2 with only slot 0 filled gives 0 to null and 2 to the gatt. Equal
     * indexes return false without a change.
     */
    public boolean swapGattMap(int index1, int index2)
    {
		boolean result = false;
		BluetoothGatt tmp;

		if( index1 == index2 )
			return false;

		if (mBluetoothGattMap != null && mBluetoothGattMap.size() >= 1 ) {
			tmp = mBluetoothGattMap.get(index1);
			mBluetoothGattMap.put(index1,mBluetoothGattMap.get(index2));
			mBluetoothGattMap.put(index2,tmp);
			result = true;
		}
		return result;
    }
    
    /**
     * Returns true once the request is queued. The gatt is created on the main looper later, so
     * getBluetoothGatt(gattIndex) may still be null right after this returns, and the put replaces
     * whatever gatt the slot held.
     */
    public boolean connect(final String address,final int gattIndex,boolean autoConnect) {

        if (mBluetoothAdapter == null || address == null) {
            Log.i(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.i(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        try{
	        Log.i(TAG, "[connect] index : "+gattIndex);
	        new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
	            public void run() {
			        if(device != null){
			            // connectGatt is always called with autoConnect false, and events for the
			            // new gatt go to mGattCallback.
			            mBluetoothGattMap.put(gattIndex,device.connectGatt(mContext, false, mGattCallback));
					}
	            }
	        });
        }catch(Exception e){
        Log.i(TAG, e.getMessage());
        }

        return true;
    }

    
    /**
     * Only asks the device to disconnect; the result arrives as ACTION_GATT_DISCONNECTED, and the
     * entry stays in the map until close(index).
     */
    public void disconnect( int index)
    {
    	Log.i(TAG, "disconnect");
        if (mBluetoothAdapter == null || mBluetoothGattMap == null || mBluetoothGattMap.get(index) == null ) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        try {
			mBluetoothGattMap.get(index).disconnect();
		}catch (Exception ex) {
			if( DEBUG ) Log.w(TAG, "disconnect exceptions :  jdoe");
		}
    }

    
    /**
     * Requests a disconnect on every non-null gatt and leaves all entries in the map.
     */
    public void disconnectAll()
    {
    	Log.i(TAG, "disconnect All");
        if (mBluetoothAdapter == null) {
            return;
        }
        
        if (mBluetoothGattMap != null && mBluetoothGattMap.size() > 0) {
        	for(Integer i : mBluetoothGattMap.keySet()) {
        		BluetoothGatt mGatt = mBluetoothGattMap.get(i);
        		if( mGatt != null ) {
        			mGatt.disconnect();
        		}
        	}
        }
    }

    
	/**
	 * Putting null for an existing key during keySet iteration is not a structural change, so the
	 * loop does not throw; clear() then empties the map.
	 */
	public void close() {
		if (mBluetoothGattMap != null  && mBluetoothGattMap.size() > 0) {
			for(Integer i : mBluetoothGattMap.keySet()) {
				
				BluetoothGatt mGatt = mBluetoothGattMap.get(i);
				if( mGatt != null ) {
					mGatt.close();
					mBluetoothGattMap.put(i,null );
				}
        	}
			mBluetoothGattMap.clear();
        }
	}

    
	/**
	 * Closes the gatt and frees the slot; nothing happens when initialize() never set the adapter.
	 */
	public void close(int i) {
		if ( mBluetoothAdapter != null ) {
		    if(mBluetoothGattMap.get(i)!=null){
				mBluetoothGattMap.get(i).close();
				mBluetoothGattMap.remove(i);	
				
		    }
				
		}
		
		
	}
	
	/**
	 * Classic discovery on the static adapter, which is only set after initialize() has run.
	 */
	public void startDiscovery() {
        if (DEBUG) Log.d(TAG, "startDiscovery");
		mBluetoothAdapter.startDiscovery();
	}
    
	public void cancelDiscovery() {
		mBluetoothAdapter.cancelDiscovery();
	}
    
    
    /**
     * The value comes back asynchronously through onCharacteristicRead as ACTION_DATA_AVAILABLE.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic,int index) {
        if (mBluetoothAdapter == null || mBluetoothGattMap == null || mBluetoothGattMap.get(index) == null  ) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
		Log.w(TAG, "[readCharacteristic] index = "+index);
        
        mBluetoothGattMap.get(index).readCharacteristic(characteristic);
    }


    /**
     * Sets the local notification flag on the slot's gatt. For the pressure and battery
     * characteristics it then writes ENABLE_NOTIFICATION_VALUE to the client configuration
     * descriptor so the device starts sending updates; other characteristics get only the local
     * flag.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enabled,int index){

        BluetoothGattDescriptor descriptor;

        if( mBluetoothAdapter == null || mBluetoothGattMap == null || mBluetoothGattMap.get(index) == null ) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGattMap.get(index).setCharacteristicNotification(characteristic, enabled);

        if ( curr_uuid.equals(characteristic.getUuid()) || UUID_BATTERY_SERVICE.equals(characteristic.getUuid()) )
        {
            descriptor = characteristic.getDescriptor(UUID.fromString(BLEGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGattMap.get(index).writeDescriptor(descriptor);
            }
        }

    }


    /**
     * The list is meaningful only after ACTION_GATT_SERVICES_DISCOVERED for this slot; a missing
     * slot returns null.
     */
    public List<BluetoothGattService> getSupportedGattServices(int index) {
        
    	if ( mBluetoothGattMap.get(index) == null ) {
    		Log.d(TAG, "[getSupportedGattServices] index : "+index);
    		Log.d(TAG, "[getSupportedGattServices] Null return");
    		return null;
    	}
    	
        return mBluetoothGattMap.get(index).getServices();
    }
    
    
    /**
     * The value comes back asynchronously as ACTION_RSSI_DATA.
     */
    public void readRssi(int index) {
        if (mBluetoothAdapter == null || mBluetoothGattMap == null || mBluetoothGattMap.get(index) == null  ) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        
        mBluetoothGattMap.get(index).readRemoteRssi();
        
    }
    
    
	/**
	 * Before Lollipop, leScanCallback is used and from Lollipop on scanCallback is used, and the
	 * same object must be passed again to stop. Both stop paths send ACTION_SCAN_FINISH.
	 */
	public void scanLeDevice(final boolean enable, final ScanCallback scanCallback, final BluetoothAdapter.LeScanCallback leScanCallback) {

		Log.d(TAG, "scanLeDevice  enable : " + enable);
		if (enable) {
			if( mScanning == true ) {
				return;
			}
			Log.d(TAG, "scanLeDevice : " + Build.VERSION.SDK_INT);
			// This delayed stop runs SCAN_PERIOD (5000 ms) after the start. A manual stop cancels
			// it.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					Log.d(TAG, "[scan stop] SCAN_PERIOD = " + SCAN_PERIOD);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

						mBluetoothAdapter.stopLeScan(leScanCallback);
					}else{
						if (scanCallback != null) {

							mBLEScanner.stopScan(scanCallback);
						}
					}
					broadcastUpdate(ACTION_SCAN_FINISH);
				}
			}, SCAN_PERIOD);

			// Set after the timer is posted, and reset by the timer or by a manual stop.
			mScanning = true;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

				scanOldMethod(leScanCallback);
			} else {
				scanNewMethod(scanCallback);
			}

		} else {
			mScanning = false;
			// Removing with null cancels every pending post on mHandler, including the timed stop,
			// so no second ACTION_SCAN_FINISH follows.
			mHandler.removeCallbacksAndMessages(null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

				mBluetoothAdapter.stopLeScan(leScanCallback);
			} else {

				if (scanCallback != null) {

					mBLEScanner.stopScan(scanCallback);
				}
			}
			broadcastUpdate(ACTION_SCAN_FINISH);
		}
	}

	/**
	 * Lollipop-and-later scan, started on a scanner fetched from the adapter at call time.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void scanNewMethod(ScanCallback scanCallback) {

		if (scanCallback == null) {
			Toast.makeText(this, "scanCallback == null [ scanNewMethod ]", Toast.LENGTH_SHORT).show();
		}


		// Filter and settings are built but the scan runs unfiltered
		List<ScanFilter> filters = new ArrayList<>();
		ScanSettings settings = new ScanSettings.Builder().build();

		UUID serviceuuid = UUID.fromString(BLEGattAttributes.PRESSURE_MEASUREMENT_SERVICE);
		ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceuuid)).build();
		mBluetoothAdapter.getBluetoothLeScanner().startScan( scanCallback);
	}

	/**
	 * Scan API used before Lollipop, with results delivered to leScanCallback.
	 */
	private void scanOldMethod(BluetoothAdapter.LeScanCallback leScanCallback) {

		if (leScanCallback == null) {
			Toast.makeText(this, "mLeScanCallback == null [ scanOldMethod ]", Toast.LENGTH_SHORT).show();
		}
		mBluetoothAdapter.startLeScan(leScanCallback);
	}
	
	/**
	 * Counts non-null gatts in slots 0 and 1. With slots 0, 2 and 3 filled, this returns 1 and
	 * getRedCount returns 2.
	 */
	public int getBlueCount(){
	    int nCount = 0;
	    
	    if (mBluetoothGattMap != null && mBluetoothGattMap.size() > 0) {
        	for(Integer i : mBluetoothGattMap.keySet()) {
        		BluetoothGatt mb = mBluetoothGattMap.get(i);
        		if( mb == null ) {
        			continue;
        		}

                if( i == 0 || i == 1 ) {
                    nCount++;
                }
        	}
        }
        return nCount;
	}
	

	/**
	 * Counts non-null gatts in slots 2 and 3.
	 */
	public int getRedCount(){
	    int nCount = 0;
	    
	    if (mBluetoothGattMap != null && mBluetoothGattMap.size() > 0) {
        	for(Integer i : mBluetoothGattMap.keySet()) {
        		BluetoothGatt mb = mBluetoothGattMap.get(i);
        		if( mb == null ) {
        			continue;
        		}

                if( i == 2 || i == 3 ) {
                    nCount++;
                }
        	}
        }
        return nCount;

	}	
	
	/**
	 * Counts only non-null entries, unlike getConnectedDevice, which counts keys.
	 */
	public int getDeviceCount(){
	    int nCount = 0;
	    
		if (mBluetoothGattMap != null && mBluetoothGattMap.size() > 0) {
        	for(Integer i : mBluetoothGattMap.keySet()) {
        		BluetoothGatt mb = mBluetoothGattMap.get(i);
        		if( mb != null ) {
        			nCount++;
        		}
        	}
        }
        
        return nCount;



	}
	


	
	/**
	 * One flag per slot, true where a non-null gatt is stored. Every key must lie in 0 to
	 * MAX_DEVICE-1, or the assignment throws ArrayIndexOutOfBoundsException.
	 */
	public boolean[] getConnArray(){
	    boolean[] nArray = new boolean[MAX_DEVICE];
	    Arrays.fill(nArray, false);
	    
	    if (mBluetoothGattMap != null && mBluetoothGattMap.size() > 0) {
        	for(Integer i : mBluetoothGattMap.keySet()) {
        		BluetoothGatt mb = mBluetoothGattMap.get(i);
        		if( mb != null ) {
        			nArray[i]=true;
        		}
        	}
        }
        
        return nArray;
	}
}
