/*
 * Screen hosting the ZoomView for the bulb at config.curBulb, with the bulb's name as title and
 * preset buttons for white, red, green and blue. Each preset writes to the shared light and passes
 * the BLE_BTN_BR code to config.SendMsg. When opened with ISRULE set, OnDiscBack copies the chosen
 * colour and br into config.newrule on the way out.
 */
package com.elnonia.delite;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

public class colordisc extends Activity {
	private ZoomView zoomview;
	private TextView titname;
	private boolean isrule =false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.clrdisc);
		titname = (TextView) findViewById(R.id.titname);
		titname.setText(config.lights.get(config.curBulb).name);
		zoomview = (ZoomView) findViewById(R.id.imagecolorbg);
		zoomview.bringToFront();
		isrule =getIntent().getBooleanExtra("ISRULE", false);
		// Places the brightness point from the stored br before the first touch.
		zoomview.SetAngle(config.lights.get(config.curBulb).br);
	}

	/**
	 * The presets pass this handler to config.SendMsg; it ignores every message it gets.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	public void OnDiscBack(View v) {
		if(isrule)
		{
			config.newrule.Color=config.lights.get(config.curBulb).Color;
			config.newrule.br=config.lights.get(config.curBulb).br;
			
		}
		finish();
	}

	public void OnWhite(View v) {
		config.lights.get(config.curBulb).Color = Color.rgb(255, 255, 255);
		config.lights.get(config.curBulb).br=200;
		config.SendMsg(mHandler, config.BLE_BTN_BR,null);
		zoomview.invalidate();
		// White also sets full brightness, so the point is moved to match. The colour buttons
		// leave br and the point as they are.
		zoomview.SetAngle(config.lights.get(config.curBulb).br);
	}

	public void OnClickR(View v) {
		config.lights.get(config.curBulb).Color = Color.rgb(255, 0, 0);
		config.SendMsg(mHandler, config.BLE_BTN_BR,null);
	}

	public void OnClickG(View v) {
		config.lights.get(config.curBulb).Color = Color.rgb(0, 255, 0);
		config.SendMsg(mHandler, config.BLE_BTN_BR,null);
	}

	public void OnClickB(View v) {
		config.lights.get(config.curBulb).Color = Color.rgb(0, 0, 255);
		config.SendMsg(mHandler, config.BLE_BTN_BR,null);
	}
}
