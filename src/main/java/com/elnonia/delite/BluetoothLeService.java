/*
 * Wraps Android's BLE GATT API for several lights held in config.lights, where each light's list
 * index is its tag and each light owns its own BluetoothGatt. A client binds through LocalBinder,
 * calls initialize to get the adapter, then calls connect for each tag. connect stores the
 * returned gatt on the light, which lets the shared mGattCallback map every callback back to a tag
 * by scanning config.lights for an equal gatt. Each callback event becomes a Message, carrying the
 * tag and sometimes characteristic bytes, sent to config.bleThread's handler. Reads, writes and
 * notification settings all go through the light's stored gatt.
 */
package com.elnonia.delite;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";
	public static final String BLE_PAIRE = "android.bluetooth.device.action.PAIRING_REQUEST";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	

	public int getTag(){
		return 0;
	}

	// BLE event
	private void broadcastUpdate(final int event, int tag) {
		// Packs the event as msg.what and the tag under the key "TAG" in the bundle; obj stays
		// null, so receivers must read the tag from getData().
		Message msg = new Message();
		Bundle bd = new Bundle();
		msg.obj = null;
		msg.what = event;
		bd.putInt("TAG", tag);
		msg.setData(bd);
		config.bleThread.getHandler().sendMessage(msg);
	}

	private void broadcastUpdate(final int event,
			final BluetoothGattCharacteristic characteristic, int tag) {
		// The characteristic's current value bytes go into the bundle as EXTRA_DATA beside the
		// tag, so the receiver gets the payload without touching the characteristic.
		final byte[] data = characteristic.getValue();
		Message msg = new Message();
		Bundle bd = new Bundle();
		msg.obj = null;
		msg.what = event;
		bd.putInt("TAG", tag);
		bd.putByteArray("EXTRA_DATA", data);
		msg.setData(bd);
		config.bleThread.getHandler().sendMessage(msg);
		
	}

	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same LocalBinder, whose getService hands the client this instance
		// for direct calls.
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Close all GATT connections when the client unbinds so
		// that resources are cleaned up properly.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Must succeed before connect and the GATT helpers, which all bail out while mBluetoothAdapter
	 * is null. The manager is fetched once and cached, but the adapter is looked up again on every
	 * call; false means one of the two system lookups returned null.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * tag indexes config.lights and must be in range. The light is marked CONNECTING before
	 * the device lookup, so the mark stays set even when false is returned afterwards.
	 */
	public boolean connect(int tag, final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		} else{				
			// mark the light as connecting
			config.lights.get(tag).mConnectionState = config.CONNECTING;
			System.out.println("new connect ........................");
			final BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(address);
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}else{
				// autoConnect is set to true
				config.lights.get(tag).mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
			}
			// The gatt stored on the light just above is what the callbacks compare against to
			// find this tag; true only means the connection request was made, and the outcome
			// arrives later in onConnectionStateChange.
			return true;
		}
	}

	/**
	 * Tag 0xff is a wildcard that disconnects every light holding a gatt; any other tag must index
	 * a light whose gatt is set. disconnect keeps the gatt object, so the later state change still
	 * resolves to the same tag, and close is what releases it.
	 */
	public void disconnect(int tag) {
		if (mBluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		
		if(tag==0xff){
			for(int i=0;i<config.lights.size();i++){
				if(config.lights.get(i).mBluetoothGatt!=null)
					config.lights.get(i).mBluetoothGatt.disconnect();
			}
		}else
			config.lights.get(tag).mBluetoothGatt.disconnect();
	}

	/**
	 * Releases every light's gatt and nulls the reference, after which the read, write and
	 * notification helpers log and return for that tag until connect runs again.
	 */
	public void close() {			
			for(int i=0;i<config.lights.size();i++){
				if(config.lights.get(i).mBluetoothGatt!= null){
					config.lights.get(i).mBluetoothGatt.close();
					config.lights.get(i).mBluetoothGatt = null;
				}
				
			}
	}

	/**
	 * The read result is not returned here; it arrives asynchronously in onCharacteristicRead.
	 */
	public void readCharacteristic(int tag,final BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || config.lights.get(tag).mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		config.lights.get(tag).mBluetoothGatt.readCharacteristic(characteristic);
	}

	public void writeCharacteristic(int tag,final BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || config.lights.get(tag).mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		// A null characteristic is skipped without logging, while a missing adapter or gatt is
		// logged above.
		if (characteristic != null) {
			config.lights.get(tag).mBluetoothGatt.writeCharacteristic(characteristic);
		}

	}

	public void setCharacteristicNotification(int tag,
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || config.lights.get(tag).mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		if (config.lights.get(tag).mBluetoothGatt == null || characteristic ==null)
			return;
		config.lights.get(tag).mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * Returns null when the light has no gatt; the list reflects discovered services only after
	 * ACTION_GATT_SERVICES_DISCOVERED has been sent for this tag.
	 */
	public List<BluetoothGattService> getSupportedGattServices(int tag) {		
		if (config.lights.get(tag).mBluetoothGatt == null)
			return null;

		return config.lights.get(tag).mBluetoothGatt.getServices();
	}
	
	/**
	 * Shared by every light's connection, so each method first finds the tag by walking
	 * config.lights for a gatt equal to the reporting one; if none matches, tag ends equal to
	 * config.lights.size().
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			int tag=0;
			for(tag=0;tag<config.lights.size();tag++){
				if(gatt.equals(config.lights.get(tag).mBluetoothGatt)){
					break;
				}
			}
			
			 // The status argument is not checked; only newState decides. On connect,
			 // ACTION_GATT_CONNECTED is sent before discovery starts, and discovery's outcome
			 // comes back through onServicesDiscovered.
			 if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Attempts to discover services after successful connection.
				broadcastUpdate(config.ACTION_GATT_CONNECTED,tag);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				System.out.printf("Disconnected from GATT server.tag = %d\n",tag);
				broadcastUpdate(config.ACTION_GATT_DISCONNECTED, tag);
			} else if (newState == BluetoothProfile.STATE_CONNECTING) {
				System.out.println("...........STATE_CONNECTING");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
				System.out.println("...........STATE_DISCONNECTING");
			} 
			  
			 
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			System.out.printf("onServicesDiscovered..........................\n");
			int tag=0;
			for(tag=0;tag<config.lights.size();tag++){
				if(gatt.equals(config.lights.get(tag).mBluetoothGatt)){
					break;
				}
			}
			System.out.printf("mGattCallBack..........discovered=%d status=%d\n",tag,status);
			// A failed discovery is logged but sends no message, so the receiver hears nothing
			// further for that tag.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(config.ACTION_GATT_SERVICES_DISCOVERED, tag);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			int mes;
			int tag=0;
			for(tag=0;tag<config.lights.size();tag++){
				if(gatt.equals(config.lights.get(tag).mBluetoothGatt)){
					break;
				}
			}
			// timestamp() accepts only version-1 UUIDs, which the Bluetooth base form such as
			// 00002a00-0000-1000-... is; casting to int keeps the low 32 bits, the first eight hex
			// digits, so 0000fff1-... gives 0xFFF1.
			mes = (int) characteristic.getUuid().timestamp();
			// Only successful reads of these two UUIDs are forwarded; any other characteristic or
			// a failed read sends nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (mes == 0x00002A00) // device name
					broadcastUpdate(config.ACTION_DATA_NAME,characteristic, tag);
				else if (mes == 0x0000FFF1)
					broadcastUpdate(config.ACTION_DATA_VER,characteristic, tag);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			int tag=0;
			for(tag=0;tag<config.lights.size();tag++){
				if(gatt.equals(config.lights.get(tag).mBluetoothGatt)){
					break;
				}
			}
			// Every notification is forwarded as ACTION_DATA_AVAILABLE with its bytes, whatever
			// characteristic sent it.
			broadcastUpdate(config.ACTION_DATA_AVAILABLE, characteristic, tag);
		}
	};
	
}
