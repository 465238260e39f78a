/*
 * Settings screen that lists the known lights by name, lets the user open, delete or rescan them,
 * and switches dance mode on and off. The list mirrors config.lights by index, so config.curBulb,
 * set on tap or long press, picks the light for editActivity or for the delete action. Scanning
 * and starting the dance thread go through setActivityPermissionsDispatcher, which runs
 * showLocation1 or showPhone once the needed runtime permission is held. A scan ends when
 * BLE_SCAN_STOP reaches mHandler, which is published in config.setHandler until the screen is
 * destroyed.
 */
package com.elnonia.delite;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher generates setActivityPermissionsDispatcher from the annotated methods
 * below, so those methods must not be private.
 */
@RuntimePermissions
public class setActivity extends Activity {

	private Dialog showdialog;
	private ListView lightview;
	private ToggleButton danceBtn;
	private TextView textver;
	ArrayList<HashMap<String, Object>> listItem;
	private SimpleAdapter listItemAdapter;
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case config.BLE_SCAN_STOP:
				// The list is refreshed with the scan's results before the wait dialog closes.
				UpdateList();
				if (showdialog != null)
					showdialog.dismiss();
				break;
			default:
				break;


			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		config.setHandler = mHandler;
		// The wait dialog is built once and shown by showLocation1 for each scan.
		showdialog = new Dialog(this, R.style.NoBorderDialog);
		showdialog.setContentView(R.layout.wait_progress);
		textver = (TextView) findViewById(R.id.textVer);
		danceBtn = (ToggleButton) findViewById(R.id.switchbtn0);
		lightview = (ListView) findViewById(R.id.lightview);

		// The toggle starts out matching config.isdance.
		if(config.isdance==true)
			danceBtn.setChecked(true);
		
		else
			danceBtn.setChecked(false);
		
		
		textver.setText(config.appver);

		listItem = new ArrayList<HashMap<String, Object>>();
		// Each row shows only the lightname of the config.lights entry at the same index.
		listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.light_item, new String[] { "lightname" },
				new int[] { R.id.lightname });

		lightview.setAdapter(listItemAdapter);

		lightview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				config.curBulb = position;
				Intent intent = new Intent();
				intent.setClass(setActivity.this, editActivity.class);
				startActivity(intent);
			}
		});
		lightview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false lets the long press go on to open the context menu, with curBulb
				// already set for onContextItemSelected.
				config.curBulb = position;
				return false;
			}

		});
		lightview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(getResources().getString(R.string.edit));
				menu.add(0, 0, 0, getResources().getString(R.string.edit));
				menu.add(0, 1, 0, getResources().getString(R.string.delete));
			}
		});

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Intent intent = new Intent();
			intent.setClass(setActivity.this, editActivity.class);
			startActivity(intent);
			break;
		case 1:
			// delete this light
			config.lights.remove(config.curBulb);
			deleteItem(config.curBulb);
			config.curBulb = 0;
			config.WriteList();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	public void deleteItem(int i) {
		listItem.remove(i);
		listItemAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		// The list is rebuilt from config.lights on every resume, so changes made to that list
		// while another screen was open show up here.
		UpdateList();
		super.onResume();
	}

	// Update list
	public void UpdateList() {
		listItem.clear();
		for (int i = 0; i < config.lights.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("lightname", config.lights.get(i).name);
			listItem.add(map);
		}
		listItemAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// The handler is unpublished when the screen goes away.
		config.setHandler = null;
		super.onDestroy();
	}

	public void OnBack(View v) {
		finish();
	}

	public void OnSwitchBtn(View v) {
		if (danceBtn.isChecked() == true) {
			config.isdance = true;
			// A thread is created only when none exists; it is started in showPhone once
			// READ_PHONE_STATE is granted.
			if (config.danceThread == null)
				setActivityPermissionsDispatcher.showPhoneWithCheck(setActivity.this);
				
		} else {
			config.isdance = false;
			// Turning dance mode off stops the running thread with exit() and drops it, so the
			// next switch-on creates a new one.
			if (config.danceThread != null) {
				config.danceThread.exit();
				config.danceThread = null;
			}
		}
	}

	public void OnFind(View v) {
		setActivityPermissionsDispatcher.showLocation1WithCheck(setActivity.this);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding the result is what lets the dispatcher call the matching granted, denied or
		// never-ask method.
		setActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@NeedsPermission(Manifest.permission.READ_PHONE_STATE)
	void showPhone() {
		config.danceThread = new danceMusic();
		config.danceThread.start();
	}

	@OnShowRationale(Manifest.permission.READ_PHONE_STATE)
	void showRationaleForExternal(PermissionRequest request) {
		// The rationale is shown only as a toast, and the request goes on at once without waiting
		// for the user.
		Toast.makeText(setActivity.this, R.string.permission_rationale, Toast.LENGTH_LONG)
				.show();
		// NOTE: Call {@link PermissionRequest#proceed()} to continue the permission request.
		request.proceed();
	}

	@OnPermissionDenied(Manifest.permission.READ_PHONE_STATE)
	void showDeniedForExternal() {
		// Denial shows only a toast; config.isdance is left as the toggle set it, and no thread is
		// started.
		Toast.makeText(setActivity.this, R.string.permission_rationale, Toast.LENGTH_LONG)
				.show();
	}

	@OnNeverAskAgain(Manifest.permission.READ_PHONE_STATE)
	void showNeverAskForExternal() {
		Toast.makeText(setActivity.this, R.string.permission_never_ask_again, Toast.LENGTH_LONG)
				.show();
	}
	@NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
	void showLocation1() {
		// The wait dialog stays up until BLE_SCAN_STOP arrives.
		config.SendMsg(mHandler,config.BLE_SCAN_START, (byte)0);
		showdialog.show();
	}
	@OnShowRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
	void showRationaleForExternal1(PermissionRequest request) {
		Toast.makeText(setActivity.this, R.string.permission_rationale, Toast.LENGTH_LONG)
				.show();
		// NOTE: Call {@link PermissionRequest#proceed()} to continue the permission request.
		request.proceed();
	}

	@OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)
	void showDeniedForExternal1() {
		Toast.makeText(setActivity.this, R.string.permission_rationale, Toast.LENGTH_LONG)
				.show();
	}

	@OnNeverAskAgain(Manifest.permission.ACCESS_COARSE_LOCATION)
	void showNeverAskForExternal1() {
		Toast.makeText(setActivity.this, R.string.permission_never_ask_again, Toast.LENGTH_LONG)
				.show();
	}
}
