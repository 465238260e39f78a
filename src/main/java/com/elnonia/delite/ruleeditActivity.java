/*
 * Edits config.newrule in place. The screen is filled from it in onCreate, each control writes
 * back to it at once, and OnRuleSave stores it in config.rulelist and sends BLE_CMD_SETRULE.
 * ISEDIT decides whether the rule replaces the entry at config.curRule or is appended. onResume
 * repaints the color swatch from config.newrule.Color, so a color changed in colordisc shows on
 * return.
 */
package com.elnonia.delite;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

public class ruleeditActivity extends Activity{
	private boolean isEdit = false;	
	/**
	 * Indexes 0 to 6 match config.newrule.isday and the id offsets from R.id.checkday0 used in
	 * OnCheckDay.
	 */
	private CheckBox[] checkday = new CheckBox[7];
	private ToggleButton enBtn;
	private TextView startview;
	private TextView endview;
	private CheckBox checkend;
	private RelativeLayout coloron;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ruleedit);
		enBtn = (ToggleButton)findViewById(R.id.enablebtn);
		startview=(TextView)findViewById(R.id.rulestart);
		endview=(TextView)findViewById(R.id.ruleend);
		checkend = (CheckBox)findViewById(R.id.checkoff);
		coloron = (RelativeLayout)findViewById(R.id.coloron);
		checkday[0] = (CheckBox)findViewById(R.id.checkday0);
		checkday[1] = (CheckBox)findViewById(R.id.checkday1);
		checkday[2] = (CheckBox)findViewById(R.id.checkday2);
		checkday[3] = (CheckBox)findViewById(R.id.checkday3);
		checkday[4] = (CheckBox)findViewById(R.id.checkday4);
		checkday[5] = (CheckBox)findViewById(R.id.checkday5);
		checkday[6] = (CheckBox)findViewById(R.id.checkday6);
        isEdit = getIntent().getBooleanExtra("ISEDIT", false);
		ShowInterface();
	}
	
	@Override
	protected void onResume() {
		coloron.setBackgroundColor(config.newrule.Color);
		super.onResume();
	}
	
	private void ShowInterface(){
		for(int i=0;i<7;i++)
		{
			checkday[i].setChecked(config.newrule.isday[i]==1);
		}
		
		enBtn.setChecked(config.newrule.isEnable == 1);
	
		// 0xff in the hour slot marks a time as unset, and the view is greyed and disabled.
		// Otherwise, for example, start {7, 5} shows "07:05".
		if(config.newrule.start[0]==0xff)
		{
			startview.setEnabled(false);
			startview.setTextColor(Color.GRAY);
		}
		else
		{
			String startTxt = String.format("%02d:%02d", config.newrule.start[0],config.newrule.start[1]);
			startview.setText(startTxt);	
		}
		if(config.newrule.end[0]==0xff)
		{
			endview.setEnabled(false);
			endview.setTextColor(Color.GRAY);
			// An unset end time also clears checkend, so OnRuleSave keeps the end marked unset
			// unless the user ticks the box.
			checkend.setChecked(false);
		}
		else
		{
			String endTxt = String.format("%02d:%02d", config.newrule.end[0],config.newrule.end[1]);
			endview.setText(endTxt);	
			checkend.setChecked(true);
		}
	}
	public void OnColorOn(View view){
		Intent intent = new Intent();
		intent.setClass(this, colordisc.class);
		intent.putExtra("ISRULE", true);
		startActivity(intent);	
	}
	public void OnStartTime(View view){
		new TimePickerDialog(ruleeditActivity.this, new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
			{
				config.newrule.start[0]=hourOfDay;
				config.newrule.start[1]=minute;
				String startTxt = String.format("%02d:%02d", config.newrule.start[0],config.newrule.start[1]);
				startview.setText(startTxt);	
			}
		}, config.newrule.start[0], config.newrule.start[1], true).show();

	}
	
	public void OnEndTime(View view){
		new TimePickerDialog(ruleeditActivity.this, new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
			{
				config.newrule.end[0]=hourOfDay;
				config.newrule.end[1]=minute;
				String endTxt = String.format("%02d:%02d", config.newrule.end[0],config.newrule.end[1]);
				endview.setText(endTxt);	
			}
		}, config.newrule.end[0], config.newrule.end[1], true).show();
	}
	
	public void OnBack(View view){
		finish();
	}
	
	/**
	 * Flips isEnable between 0 and 1 without reading enBtn. The flag and the button stay in step
	 * because ShowInterface sets them equal at start.
	 */
	public void OnSwitchBtn(View view){
		if(config.newrule.isEnable == 1)
			config.newrule.isEnable = 0;
		else
			config.newrule.isEnable = 1;		
	}
	
	public void OnCheckOff(View view){
		// Only enables and recolours the end view. The stored end time is cleared to 0xff at save
		// time if the box is unchecked.
		endview.setEnabled(checkend.isChecked());
		if(checkend.isChecked())
			endview.setTextColor(Color.RED);
		else
			endview.setTextColor(Color.GRAY);	
	}
	public void OnCheckDay(View view){
		int id = view.getId();
		// Relies on checkday0 to checkday6 having consecutive ids in order; a click on checkday3
		// gives day 3.
		int day = id - R.id.checkday0;
		config.newrule.isday[day] = checkday[day].isChecked()?1:0;
	}
	
	public void OnRuleSave(View view){
		if(!checkend.isChecked())
		{
			// 0xff marks the end time as unused
			config.newrule.end[1]=config.newrule.end[0]=0xff;
		}
		// The same newrule object goes into the list; it is not copied. isEdit true replaces the
		// rule at config.curRule, and otherwise the rule is appended.
		if(isEdit)
			config.rulelist.set(config.curRule, config.newrule);
		else
			config.rulelist.add(config.newrule);
		// The command is sent after the list is updated, and the screen closes right away without
		// waiting for a reply.
		config.SendMsg(null, config.BLE_CMD_SETRULE, null);		
		finish();
	}
}
