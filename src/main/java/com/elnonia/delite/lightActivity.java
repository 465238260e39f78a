/*
 * Shows the bulb list from config.lights and keeps it fresh while the screen is in use. UpdateList
 * sends BLE_SYNC every 10 s, and STATE_UPDATE messages to mHandler redraw the list. Button
 * messages that reach mHandler open the color, rule, timer or edit screens, or toggle power for
 * config.curBulb.
 */
package com.elnonia.delite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class lightActivity extends Activity {
    private ListView list_view;

	private BaseAdapter adapter = null;	

	/**
	 * Reposts itself, so a single post keeps the sync running every 10 s until removeCallbacks
	 * stops it.
	 */
	Runnable UpdateList = new Runnable(){
        public void run() {
        	config.SendMsg(null, config.BLE_SYNC, null);
        	mHandler.postDelayed(this, 10000);
        }
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lights);
        list_view = (ListView) findViewById(R.id.lightlist);
        config.lightHandler = mHandler;
    }
    
    @Override
    protected void onResume() {
    	// A new adapter is built on each resume from config.lights. Removing before posting keeps
    	// just one UpdateList chain, which starts 100 ms after resume.
    	adapter = new MyListView(this, config.lights, mHandler);
        list_view.setAdapter(adapter);
    	mHandler.removeCallbacks(UpdateList);
    	mHandler.postDelayed(UpdateList, 100);
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	mHandler.removeCallbacks(UpdateList);
    	super.onDestroy();
    }
    
    public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			switch(msg.what)
			{
			case config.STATE_UPDATE:
				adapter.notifyDataSetChanged();
				break;
			case config.BTN_COLOR:
				intent.setClass(lightActivity.this, colordisc.class);
				intent.putExtra("ISRULE", false);
				startActivity(intent);

				break;
			case config.BTN_RULE:
				intent.setClass(lightActivity.this, rulelistActivity.class);
				startActivity(intent);

				break;
			case config.BTN_TIMER:
				intent.setClass(lightActivity.this, timerActivity.class);
				startActivity(intent);

				break;
			case config.BTN_EDIT:
				intent.setClass(lightActivity.this, editActivity.class);
				startActivity(intent);

				break;
			case config.BTN_POWER:
				// Toggles the current bulb's brightness between 0 and 200 before sending
				// BLE_BTN_SWITCH: 0 goes to 200, and any other level goes to 0.
				if(config.lights.get(config.curBulb).br == 0)
					config.lights.get(config.curBulb).br = 200;
				else
					config.lights.get(config.curBulb).br = 0;
				config.SendMsg(null, config.BLE_BTN_SWITCH, (byte)0);
				break;
			}
		}	
	};
	

	public void OnSet(View view){
		
		Intent intent = new Intent();
		intent.setClass(this, setActivity.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back and Menu both ask for confirmation. Confirming sends CMD_FINISH to config.Mhandler
	    // and then finishes this activity. Returning true stops the key's default action.
	    if (keyCode == KeyEvent.KEYCODE_BACK ||keyCode == KeyEvent.KEYCODE_MENU) {
	    	new AlertDialog.Builder(lightActivity.this).setTitle(R.string.quit).setMessage(R.string.quitapp)
				.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							config.Mhandler.sendEmptyMessage(config.CMD_FINISH);
							finish();
					}
				}).show();

	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
    }
}
