/*
 * Runs a timed BLE scan that adds new lights named BLINGLED or DELIGHT to config.lights.
 * SimpleBinder starts the scan, and each reported device goes through mLeScanCallback, which uses
 * isExist to mark already-listed lights as found instead of adding them twice. After 3 seconds a
 * posted stop ends the scan and notifies a handler from config.
 */
package com.elnonia.delite;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

public class LocalService extends Service{	
	public SimpleBinder sBinder;
	@Override
	public void onCreate() {
		super.onCreate();
		sBinder = new SimpleBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sBinder;
	}

	public class SimpleBinder extends Binder{
		/**
		 * Created with the binder during onCreate, which runs on the service's main thread, so the
		 * delayed stop runs there too.
		 */
		Handler mHandler = new Handler(); 
        
		public LocalService getService(){
			return LocalService.this;
		}
        
		/**
		 * Each enable call posts its own stop. After 3000 ms the stop sends BLE_SCAN_STOP to
		 * setHandler if it is set, otherwise to Mhandler.
		 */
		public void scanLeDevice(boolean enable){
			if(enable){
				// stop the scan after 3 seconds and notify
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run(){
						config.mBluetoothAdapter.stopLeScan(mLeScanCallback);
						System.out.println("stop scan 222");
						if(config.setHandler!=null)
							config.setHandler.sendEmptyMessage(config.BLE_SCAN_STOP);
						else if(config.Mhandler!=null)
							config.Mhandler.sendEmptyMessage(config.BLE_SCAN_STOP);							
					}
				}, 3000L);
				
				// The stop is posted before the scan starts, and a disable call stops the scan but
				// leaves any posted stop pending.
				config.mBluetoothAdapter.startLeScan(mLeScanCallback);
			}else
				config.mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
        
		private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback(){
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord){
				if(device.getName()==null)
					return;
				// Signal strength is in dBm: -96 is dropped, -95 passes.
				if(rssi<-95)
					return;
				System.out.printf("name=%s  rssi=%d\n",device.getName(),rssi);
				if(!(device.getName().equals("BLINGLED")||device.getName().equals("DELIGHT"))||isExist(device.getAddress()))
					return;	
				final config.light light = new config.light();
				light.address = device.getAddress();
				if(device.getName().equals("BLINGLED")||device.getName().equals("DELIGHT"))
					light.style = 0;
				// New lights are added only while fewer than 10 are listed and config.newmodule is
				// 0; otherwise the device is dropped.
				if(config.lights.size()<10&&config.newmodule==0){
					light.isfind = true;
					config.lights.add(light);
				}
			}
		};
       
	    /**
	     * Compares addresses case-insensitively and, on a match, sets isfind on the existing
	     * light, so a rescan refreshes which known lights were seen.
	     */
	    private boolean isExist(String mac){ //check whether it is already in list
	        for(int i=0;i<config.lights.size();i++){
	        	if(config.lights.get(i).address.equalsIgnoreCase(mac)){
	        		config.lights.get(i).isfind = true;
	        		return true;
	        	}
	        }
	        return false;
	        
        }
	}
    
    
    
}
