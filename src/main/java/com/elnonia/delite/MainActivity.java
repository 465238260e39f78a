/*
 * Launch activity that sets up Bluetooth LE and shared app state, then opens frameActivity once a
 * scan has stopped. onCreate asks for coarse location through the generated dispatcher, picks one
 * of three size tiers from screen height and writes the matching layout numbers into config, loads
 * saved lights from preferences, starts the background threads once, and registers for adapter
 * state changes before InitBle. The bound LE service triggers BLE_SCAN_START with mHandler as
 * reply target; BLE_SCAN_STOP on mHandler opens the menu page, and CMD_FINISH tears the service
 * down. onDestroy undoes this: it unregisters, drops per-light GATT references, stops threads,
 * unbinds and nulls the handler fields in config.
 */
package com.elnonia.delite;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends Activity {

	/**
	 * Acts only on ACTION_STATE_CHANGED, and reads the state from config.mBluetoothAdapter (set by
	 * InitBle) rather than from the intent's extras.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			System.out.println("action:" + action );
            
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				switch (config.mBluetoothAdapter.getState()) {
				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_TURNING_OFF:
					// 关闭
					System.out.println("-- BluetoothAdapter STATE_OFF --");

					break;
				// Covers the path where InitBle switched the adapter on and returned false before
				// binding: once the adapter reports on, the same two services are bound here.
				case BluetoothAdapter.STATE_ON:
					System.out.println("-- BluetoothAdapter STATE_ON --");
					
					bindService(new Intent(MainActivity.this, LocalService.class), scan,
							  Context.BIND_AUTO_CREATE);
					Intent gattServiceIntent = new Intent(MainActivity.this,
							BluetoothLeService.class);
					bindService(gattServiceIntent, mServiceConnection,
							BIND_AUTO_CREATE);
					bound = true;
					
		
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					// 蓝牙开启中

					break;
				}
					       }else
				System.out.println("no devices found");
		}
	};
	
	
	
	 /**
	  * Connection to the LE service: the service object is published in config so other code can
	  * reach it, initialized, and then a scan is requested with mHandler as the reply target.
	  */
	 private final ServiceConnection mServiceConnection = new ServiceConnection() {

		    @Override
		    public void onServiceConnected(ComponentName componentName, IBinder service) {
		        config.mBluetoothLeService= ((BluetoothLeService.LocalBinder) service).getService();
		        
		        if (!config.mBluetoothLeService.initialize()) {
		            Log.e("TAG", "Unable to initialize Bluetooth");
		            
		            finish();
		            }
		        // The byte sent with BLE_SCAN_START is 0 when no saved light exists and 1 otherwise.
		        if(config.lights.size() == 0)
		        	config.SendMsg(mHandler, config.BLE_SCAN_START, (byte)0); 
		        else
		        	config.SendMsg(mHandler, config.BLE_SCAN_START, (byte)1); 	
		    }

		    @Override
		    public void onServiceDisconnected(ComponentName componentName) {
		        // Nulled so code such as the CMD_FINISH case can tell the service is gone.
		        config.mBluetoothLeService = null;
		    }
		};

	/**
	 * Order matters here: scan must exist before anything binds, display metrics must be read
	 * before the tier is chosen, and the receiver must be registered before InitBle may turn
	 * Bluetooth on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The permission check runs alongside the rest of onCreate; nothing below waits for its
		// result.
		MainActivityPermissionsDispatcher.showLocationWithCheck(this);
		
	   // Created before the receiver is registered and before InitBle, both of which pass it to
	   // bindService.
	   scan = new ServiceConnection() {
			 		
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				 // Stores the scan binder in config for other code; a disconnect leaves the last
				 // binder in place.
				 config.scanBinder = (LocalService.SimpleBinder) service;
			      
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
		};
		
		getWindowManager().getDefaultDisplay().getMetrics(config.dm);
		System.out.printf("x=%d y=%d\n", config.dm.widthPixels,config.dm.heightPixels);
		// Example: a 1920-pixel-high screen gives tier 2, 1280 gives tier 1; at 1150 or below
		// reslevel keeps its prior value, and any value other than 1 or 2 falls to the smallest
		// layout below.
		if(config.dm.heightPixels > 1750)
			config.reslevel = 2;
		else if(config.dm.heightPixels > 1150)
			config.reslevel = 1;
		
		
		config.Mhandler = mHandler;
		
		DBManager bm = new DBManager(this);
		bm.openDatabase();
		bm.closeDatabase();
		
		ReadList();
		System.out.printf("light size=%d\n", config.lights.size());
		
		// Tier 2 worked through on a 1080-pixel-wide screen: layX = (1080 - 950) / 2 = 65, clrX =
		// (950 - 780) / 2 = 85, Lay_Radius = 950 / 2 - 40 = 435.
		if(config.reslevel == 2) {
			config.clr_width = 780;
			config.clr_height = 780;
			config.lysize = 950;
			
			config.RADIUS = 129;
			config.SIZE = 270;
			config.layX = (config.dm.widthPixels - config.lysize) / 2;
			config.layY = 400;
			config.clrX = (config.lysize - config.clr_width) / 2;
			config.clrY = (config.lysize - config.clr_height) / 2;
			
			config.Lay_Radius = config.lysize / 2 - 40;
			config.Rot_Radius = 390;
			config.Btn_Radius = 180;
			config.Br_Radius = 90;
			config.laySceneX = 270;
			config.laySceneY = 318;
			
			config.ptX = 60;
			config.ptY = 105;
			config.ploc = 75;
			config.point_width = 120;
			config.point_height = 120;
		}else if(config.reslevel == 1){
			config.clr_width = 554;
			config.clr_height = 554;
			config.lysize = 680;
			
			config.RADIUS = 86;
			config.SIZE = 180;
			config.layX = (config.dm.widthPixels - config.lysize) / 2;
			config.layY = 229;
			config.clrX = (config.lysize - config.clr_width) / 2;
			config.clrY = (config.lysize - config.clr_height) / 2;
			
			config.Lay_Radius = 315;
			config.Rot_Radius = 277;
			config.Btn_Radius = 120;
			config.Br_Radius = 70;
			config.layScene = 200;
			config.laySceneX = 180;
			config.laySceneY = 212;
			
			config.ptX = 40;
			config.ptY = 70;
			config.ploc = 50;
			config.point_width = 80;
			config.point_height = 80;
		}else{
			config.clr_width = 380;
			config.clr_height = 380;
			config.lysize = 460;
			
			config.RADIUS = 58;
			config.SIZE = 120;
			config.layX = (config.dm.widthPixels - config.lysize) / 2;
			config.layY = 147;
			config.clrX = (config.lysize - config.clr_width) / 2;
			config.clrY = (config.lysize - config.clr_height) / 2;
			
			config.Lay_Radius = 211;
			config.Rot_Radius = 190;
			config.Btn_Radius = 80;
			config.Br_Radius = 46;
			config.layScene = 130;
			config.laySceneX = 120;
			config.laySceneY = 140;
			
			config.ptX = 28;
			config.ptY = 46;
			config.ploc = 32;		
			config.point_width = 46;
			config.point_height = 46;
		      }
		
		// The threads live in static config fields, so the null checks start each one only if
		// config holds none; onDestroy clears bleThread so a new activity starts a fresh one.
		if (config.bleThread == null) {
			config.bleThread = new BleThread(MainActivity.this);
			config.bleThread.start();
		}
		
		if (config.netThread == null) {
			config.netThread = new NetThread();
			config.netThread.start();
		}
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);

		InitBle();

	}
	
	
	/**
	 * Called by the dispatcher once the permission is held; it has no body, so a grant has no
	 * further effect here.
	 */
	@NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
	void showLocation() {
	 	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/**
	 * Shows the rationale and proceeds at once, which asks for the permission again.
	 */
	@OnShowRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
	void showRationaleForExternal(PermissionRequest request) {
		Toast.makeText(MainActivity.this,R.string.permission_rationale, Toast.LENGTH_LONG).show();
		
		request.proceed();
	}
	
	@OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)
	void showDeniedForExternal() {
		Toast.makeText(MainActivity.this,R.string.permission_rationale, Toast.LENGTH_LONG).show();
	}
	
	@OnNeverAskAgain(Manifest.permission.ACCESS_COARSE_LOCATION)
	void showNeverAskForExternal() {
		Toast.makeText(MainActivity.this,R.string.permission_never_ask_again, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns true only when the device has Bluetooth LE, an adapter exists, it is already
	 * enabled, and both services have been bound. Each false path binds nothing; on the enable
	 * path the receiver binds when STATE_ON arrives. onCreate ignores the result.
	 */
	private boolean InitBle() {
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			
			Toast errinfo = Toast.makeText(getApplicationContext(),
                     getString(R.string.ble_not_supported), Toast.LENGTH_LONG);
			errinfo.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
			errinfo.setDuration(1000);
			errinfo. show();
			finish();
			                       return false;
		                                    }

	
	    

	
		
		  final BluetoothManager bluetoothManager = (BluetoothManager)
		  getSystemService(Context.BLUETOOTH_SERVICE);
		  config.mBluetoothAdapter = bluetoothManager.getAdapter();
		  
		 
			                                   // Checks if Bluetooth is supported on the device.
		  if (config.mBluetoothAdapter == null) {
		  
		  Toast errinfo =
		  Toast.makeText(getApplicationContext(),
		  getString(R.string.error_bluetooth_not_supported),
		  Toast.LENGTH_LONG);
		  errinfo.setGravity(Gravity.BOTTOM |
		  Gravity.CENTER_HORIZONTAL, 0, 100);
		  errinfo.setDuration(1000);
		  errinfo. show();
		  finish();
		  return false;
		                                    }
		 
		 
		if (!config.mBluetoothAdapter.isEnabled()) {
			// enable() does not wait for the adapter to come on, so binding is left to the
			// STATE_ON broadcast.
			config.mBluetoothAdapter.enable();
			
			Toast errinfo = Toast.makeText(getApplicationContext(),
					getString(R.string.enable_ble), Toast.LENGTH_LONG);
			errinfo.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
			errinfo.setDuration(2000);
			errinfo.show();
			
			return false;
		                                      }
		

		bindService(new Intent(this, LocalService.class), scan,
				  Context.BIND_AUTO_CREATE);
		
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		bound = true;
		
		
		return true;
	}
	

	/**
	 * An empty list only adds a toast; the menu page is opened either way.
	 */
	public void UpdateList() {
	 
		if(config.lights.size() == 0){
			Toast errinfo = Toast.makeText(getApplicationContext(),
					getString(R.string.nodevice), Toast.LENGTH_LONG);
			errinfo.setGravity(Gravity.CENTER, 0, 100);
			errinfo.setDuration(1000);
			errinfo. show();
			               } 
		                       LoadMainPage();
	}
   
	private void LoadMainPage(){
		
		// The page is opened only while config.frameHandler is null; onDestroy resets it.
		if(config.frameHandler == null)
		{
		Intent intent = new Intent();
		intent.setClass(this, frameActivity.class);
		this.startActivity(intent);        //打开菜单页
			  }
	}
	@Override
	protected void onDestroy() {
		System.out.println(".................onDestroy..............");
		
		unregisterReceiver(mReceiver);
		// Clears each light's GATT references, which sit in static config and would otherwise
		// outlive the activity.
		for (int i=0; i<config.lights.size(); i++){
			                        config.lights.get(i).mGattName = null;
			                        config.lights.get(i).mGattWrite  = null;
			                        config.lights.get(i).mGattReadVer = null;
			                        config.lights.get(i).mBluetoothGatt = null;
		                                                                                          }
		
		if(config.bleThread != null) {
		// exit() before nulling, so the null check in a later onCreate starts a new thread.
		config.bleThread.exit();
		config.bleThread = null;
		}
		if(config.danceThread != null){
			config.danceThread.exit();
			config.danceThread = null;
		}
		// Only bound services are unbound: without Bluetooth LE, or closed before Bluetooth came
		// on, none was.
		if (bound) {
			unbindService(mServiceConnection);
			unbindService(scan);
		}
		// Nulls the handler fields so code reading config sees no live page; LoadMainPage's check
		// depends on frameHandler.
		config.Mhandler = null;
		config.ruleHandler = null;
		config.timerHandler = null;
		config.sceHandler = null;
		config.editHandler = null;
		config.setHandler = null;
		config.lightHandler = null;
		config.frameHandler = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
    
	private ServiceConnection scan;
	private boolean bound = false;

	/**
	 * Created with no looper argument while the activity is built, so messages run on the main
	 * thread and can touch views.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			
			

			switch (msg.what) {
			
			case config.BLE_SCAN_STOP:
				UpdateList();
				
				break;
				
			case config.CMD_FINISH:
				// Resets new_checksum before teardown, whether or not the service is still set.
				config.new_checksum = 0;
				if (config.mBluetoothLeService != null) {
					
			        // disconnect all devices
			    	config.mBluetoothLeService.disconnect(0xFF);
			        // close connected devices
			    	config.mBluetoothLeService.close();
			        
					// Nulled after close so no later code uses the closed service.
					config.mBluetoothLeService = null;
				                                 }
				MainActivity.this.finish();
				break;

			}

		}
	};
	
	
	
	/**
	 * Rebuilds config.lights from a JSON array stored under "list" in the "LightList" preferences;
	 * a missing entry gives "[]" and an empty list. Each element needs addr, name, cmg and style;
	 * if, say, the third lacks "cmg", getInt throws and the first two lights stay loaded.
	 */
	public void ReadList()
	{
		 config.sharedPreferences = getSharedPreferences("LightList", Context.MODE_PRIVATE);
	     String jsonstr = config.sharedPreferences.getString("list", "[]");
         config.lights.clear();
 		
         try {
			JSONArray array = new JSONArray(jsonstr);
			for(int i=0; i<array.length(); i++){        
			    JSONObject light = array.getJSONObject(i);
			    config.light blb = new config.light();
				blb.address = light.getString("addr");
				blb.name = light.getString("name");
				blb.cmg = light.getInt("cmg");
				blb.style = light.getInt("style");
				System.out.printf("read name=%s\n", blb.name);
    			config.lights.add(blb);
 
			                                      }
			} catch (JSONException e) {
				e.printStackTrace();
			                           }
	}

 
}
