/*
 * Shows the timer rules kept in config.rulelist and lets the user add, edit or delete them. On
 * each resume, after a one-second delay, the list is emptied and a request is sent with
 * BLE_GETRULE. The reply comes back to mHandler, which this screen publishes in
 * config.ruleHandler, and AnalyRule rebuilds config.rulelist from it. Editing and adding both hand
 * a rulestruct to ruleeditActivity through config.newrule; only editing sets the ISEDIT extra.
 */
package com.elnonia.delite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen listing the timer rules held in config.rulelist. The list is refilled from a rule packet
 * that arrives as handler message BLE_GETRULE.
 */
public class rulelistActivity extends Activity {

	private ListView myList;
	ArrayList<HashMap<String, Object>> listItem;
	private BaseAdapter adapter = null;
	/**
	 * Message codes: CONFIG_RULE opens the editor for config.curRule, CONFIG_EDITRULE shows the
	 * edit/delete menu, and BLE_GETRULE carries the rule packet under the "DATA" key.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.CONFIG_RULE:
				AnalyConfigRule();
				break;
			case config.CONFIG_EDITRULE:
				AnalyMenu();
				break;
			case config.BLE_GETRULE:
				byte[] data = msg.getData().getByteArray("DATA");
				AnalyRule(data);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rulelist);
		config.ruleHandler = mHandler;
		myList = (ListView) findViewById(R.id.listrule);
		listItem = new ArrayList<HashMap<String, Object>>();
		adapter = new MyRuleItem(this, mHandler);

		myList.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		// The list is emptied and redrawn before the request goes out, so old rules are not shown
		// while the reply is pending.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// clear and notify rule list
				config.rulelist.clear();
				adapter.notifyDataSetChanged();
				// send msg to get rules
				GetRule();
			}
		}, 1000);

		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void GetRule() {
		System.out.println("Get RULE");
		config.SendMsg(mHandler, config.BLE_GETRULE,
				new byte[] { 0x0F, 0x05, 0x08, 0, 0, 0, 0x09, (byte) 0xFF, (byte) 0xFF });
	}

	// parse the rule packet data, 30 bytes per rule
	private void AnalyRule(byte[] rules) {
		// Reading stops at the first block whose byte 4 is not 0x01, so at most five rules are
		// kept and the first unmarked block ends the list. Reading block i needs the packet to
		// reach byte i*30+29.
		config.rulelist.clear();
		for (int i = 0; i < 5; i++) {
			if (rules[i * 30 + 4] != 0x01)
				break;
			config.rulestruct rule = new config.rulestruct();
			// Byte 21 holds the flags: bit 7 is the enable bit and bits 0 to 6 fill isday[0..6].
			// For example, 0x85 gives isEnable 1 with isday[0] and isday[2] set.
			short temp = (short) (0xFF & rules[i * 30 + 21]);
			rule.isEnable = (temp & 0x80) > 0 ? 1 : 0;
			for (int j = 0; j < 7; j++) {
				rule.isday[j] = (1 << j & temp) > 0 ? 1 : 0;
			}
			// Bytes 26 to 28 are red, green and blue, and byte 29 is br. Bytes 22-23 fill start
			// and bytes 24-25 fill end. Masking with 0xFF keeps each value in 0..255 instead of
			// sign-extending it.
			rule.Color = Color.rgb(0xFF & rules[i * 30 + 26], 0xFF & rules[i * 30 + 27], 0xFF & rules[i * 30 + 28]);
			rule.br = 0xFF & rules[i * 30 + 29];
			rule.start[0] = 0xFF & rules[i * 30 + 22];
			rule.start[1] = 0xFF & rules[i * 30 + 23];
			rule.end[0] = 0xFF & rules[i * 30 + 24];
			rule.end[1] = 0xFF & rules[i * 30 + 25];
			config.rulelist.add(rule);
		}
		adapter.notifyDataSetChanged();

	}

	private void AnalyConfigRule() {
		Intent intent = new Intent();
		intent.setClass(this, ruleeditActivity.class);
		intent.putExtra("ISEDIT", true);
		// config.newrule refers to the same object as the list entry, so changes made through it
		// show in config.rulelist directly. config.curRule must be a valid index here.
		config.newrule = config.rulelist.get(config.curRule);
		startActivity(intent);
	}

	private void AnalyMenu() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.edit))
				.setItems(new String[] { getString(R.string.edit), getString(R.string.delete) },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which==0){
									AnalyConfigRule();
								}else{
									// delete this rule
									config.rulelist.remove(config.curRule);
									config.SendMsg(mHandler, config.BLE_CMD_SETRULE, null);
									adapter.notifyDataSetChanged();
								}
								dialog.dismiss();
							}

						})
				.setNegativeButton(getString(R.string.cancel), null).show();
	}

	public void OnRuleAdd(View v) {
		// Unlike AnalyConfigRule, no ISEDIT extra is set, and config.newrule is a fresh rulestruct
		// that is not in config.rulelist.
		config.newrule = new config.rulestruct();
		Intent intent = new Intent();
		intent.setClass(this, ruleeditActivity.class);
		startActivity(intent);
	}

	public void OnBack(View v) {
		finish();
	}

}
