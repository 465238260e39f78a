/*
 * Shows and sets a countdown timer on the light selected by config.curBulb. On resume it sends a
 * query through config.SendMsg; the reply returns to mHandler as BLE_GETTIMER. AnalyTimer then
 * either shows the picker when no timer is set, or computes the seconds left until the device's
 * end time and starts GetSec. GetSec decrements delay once a second and redraws it. OnStart and
 * OnStop send 19-byte frames that set or clear the end time, and they start or stop the same
 * countdown. delay is shared by these paths, and onPause removes the pending tick.
 */
package com.elnonia.delite;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class timerActivity extends Activity{

	private TimePicker timepick;
	private TextView texttimer;
	private TextView timersec;
	private Button starttimerbtn;
	private Button stoptimerbtn;
	private RelativeLayout timerlayout;
	private TextView portname;
	private long delay = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer);
		// mHandler is a field initializer, so it already exists when it is published to
		// config.timerHandler.
		config.timerHandler = mHandler;
		timepick = (TimePicker) findViewById(R.id.timePicker);
		timerlayout = (RelativeLayout) findViewById(R.id.timerlayout);
		texttimer = (TextView) findViewById(R.id.texttimer);
		timersec = (TextView) findViewById(R.id.timersec);
		stoptimerbtn = (Button)findViewById(R.id.stoptimerbtn);
		starttimerbtn = (Button)findViewById(R.id.starttimerbtn);
		portname = (TextView) findViewById(R.id.portname);
		// config.curBulb must index an existing entry of config.lights, or this line throws.
		portname.setText(config.lights.get(config.curBulb).name);
		timepick.setOnTimeChangedListener(new OnTimeChangedListenerImpl());
		timepick.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		timepick.setIs24HourView(true);
		// The defaults give 0 h 1 min, so pressing start without changing the picker gives a
		// 60-second timer.
		timepick.setCurrentHour(0);
		timepick.setCurrentMinute(1);
	}

	private class OnTimeChangedListenerImpl implements TimePicker.OnTimeChangedListener {
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			texttimer.setText(getString(R.string.timermsg, timepick
					.getCurrentHour(), timepick.getCurrentMinute()));
		}
	}

	@Override
	protected void onPause() {
		// Ticking stops while paused; onResume queries the device again, which restarts GetSec if
		// a timer is running, so the countdown resyncs with the device.
		mHandler.removeCallbacks(GetSec);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GetTimer();
	}

	private void GetTimer(){
		byte[] data = {0x0f,0x05,0x0a,0,0,0,0x0b,(byte)0xff,(byte)0xff};
		// The reply comes back to mHandler as BLE_GETTIMER, which hands it to AnalyTimer.
		config.SendMsg(mHandler, config.BLE_GETTIMER, data);
	}

	private void AnalyTimer(byte[] data){
		// A zero in byte 4 is treated as no timer running, and the setup controls are shown.
		if((data[4] &0xff) == 0x00){
			timepick.setVisibility(View.VISIBLE);
			texttimer.setVisibility(View.VISIBLE);
			starttimerbtn.setVisibility(View.VISIBLE);
			timerlayout.setVisibility(View.GONE);
			stoptimerbtn.setVisibility(View.GONE);
		}
		else {
			// Each byte is widened to an unsigned value; the reply must hold at least 12 bytes
			// because indices up to 11 are read.
			short[] inbuf = new short[data.length];
			for (int i = 0; i < data.length; i++) {
				inbuf[i] = (short) (data[i] & 0xff);
			}
			Calendar c = Calendar.getInstance();// 得到当前时间
			// t is built from reply bytes 5 to 11 as second, minute, hour, day, month, year high
			// and year low, the same layout OnStart writes.
			Calendar t = Calendar.getInstance();
			// the device sends a 1-based month, Calendar expects a 0-based one
			t.set(inbuf[10]*256+inbuf[11], inbuf[9] - 1, inbuf[8], inbuf[7], inbuf[6],
					inbuf[5]);// 得到结束时间
			// An end time 90 s ahead gives delay 90; a past end time gives a negative delay, and
			// the first tick switches straight back to the setup view.
			delay = (t.getTimeInMillis() - c.getTimeInMillis()) / 1000;// 都转化为秒后相减
			mHandler.post(GetSec);
			timepick.setVisibility(View.GONE);
			texttimer.setVisibility(View.GONE);
			starttimerbtn.setVisibility(View.GONE);
			timerlayout.setVisibility(View.VISIBLE);
			stoptimerbtn.setVisibility(View.VISIBLE);
		}
	}

	Runnable GetSec = new Runnable() {
        public void run() {
        	// delay is decremented before it is shown, so a delay of 60 first displays 00:00:59;
        	// the task stops reposting itself once delay drops below zero.
        	delay--;
            if (delay >= 0) {
                mHandler.postDelayed(this, 1000);
                // Hours are not wrapped, so 3725 s shows as 01:02:05.
                String hms = String.format("%02d:%02d:%02d", delay/3600,(delay%3600)/60,(delay%60));
                timersec.setText(hms);      
            } else if (delay < 0) {
            	stoptimerbtn.setVisibility(View.GONE);
    			timerlayout.setVisibility(View.GONE);
    			starttimerbtn.setVisibility(View.VISIBLE);
    			texttimer.setVisibility(View.VISIBLE);
    			timepick.setVisibility(View.VISIBLE);
            }
        }
    };

	/**
	 * Only BLE_GETTIMER replies are handled; other message codes are ignored.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.BLE_GETTIMER:
				AnalyTimer(msg.getData().getByteArray("DATA"));
				break;
			}
		}
	};

    public void OnStart(View view){
		// The picker's hours and minutes become seconds; for example, 1:30 gives 5400.
		delay = timepick.getCurrentHour()*3600+timepick.getCurrentMinute()*60;
		Calendar c = Calendar.getInstance();
		// The device is sent an absolute end time (now plus delay), not a duration.
		c.add(Calendar.SECOND, (int)delay);// 得到结束时间 
		short[] data = new short[19];
		data[0] = 0x0f;
		data[1] = 0x0f;
		data[2] = 0x09; //调节时钟
		data[3] = 0x00;  //清除时钟
		data[4] = 0x02;  // 开启时钟
		data[5]  = (short) c.get(Calendar.SECOND);
		data[6]  = (short) c.get(Calendar.MINUTE);
		data[7]  = (short) c.get(Calendar.HOUR_OF_DAY);
		data[8]  = (short) c.get(Calendar.DAY_OF_MONTH);
		data[9]  = (short) (c.get(Calendar.MONTH)+1);
		// The year is split into a high and a low byte, in the order AnalyTimer reassembles it.
		data[10]  = (short) (c.get(Calendar.YEAR)/256);
		data[11]  = (short) (c.get(Calendar.YEAR)%256);
		data[12] = 0x00;
		data[13] = 0x00;
		data[14] = 0x00;
		data[15] = 0x00;
		data[16] = 0x00;
		data[17] = 0xff;//确认码
		data[18] = 0xff;//确认码
		// The checksum is 1 plus bytes 2 to 15, keeping the low 8 bits, and is stored in byte 16.
		short sum = 1;
		for (int i = 2; i < 16; i++) {
			sum+=data[i];
		}
		data[16] = (short)(sum &0xff);
		// Each value keeps only its low 8 bits when narrowed to a byte.
		byte[] outbuf= new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			outbuf[i] = (byte)(data[i]&0xff);
		}
		config.SendMsg(mHandler, config.BLE_SETTIMER, outbuf);
		// The local countdown starts at once, without waiting for a reply from the device.
		mHandler.post(GetSec);
		timepick.setVisibility(View.GONE);
		texttimer.setVisibility(View.GONE);
		starttimerbtn.setVisibility(View.GONE);
		timerlayout.setVisibility(View.VISIBLE);
		stoptimerbtn.setVisibility(View.VISIBLE);
    }

    public void OnStop(View view){
    	delay = timepick.getCurrentHour()*3600+timepick.getCurrentMinute()*60;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, (int)delay);// 得到结束时间
		short[] data = new short[19];
		data[0] = 0x0f;
		data[1] = 0x0f;
		data[2] = 0x09;
		data[3] = 0x00;
		// Byte 4 and the time bytes are zero, matching what AnalyTimer reads as no timer; the
		// checksum works out to 1 + 0x09 = 0x0a.
		data[4] = 0x00;
		data[5]  = 0x00;
		data[6]  = 0x00;
		data[7]  = 0x00;
		data[8]  = 0x00;
		data[9]  = 0x00;
		data[10]  = 0x00;
		data[11]  = 0x00;
		data[12] = 0x00;
		data[13] = 0x00;
		data[14] = 0x00;
		data[15] = 0x00;
		data[16] = 0x00;
		data[17] = 0xff;//确认码
		data[18] = 0xff;//确认码
		short sum = 1;
		for (int i = 2; i < 16; i++) 
		{
			sum+=data[i];
		}
		data[16] = (short)(sum &0xff);
		byte[] outbuf= new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			outbuf[i] = (byte)(data[i]&0xff);
		}
		config.SendMsg(mHandler, config.BLE_SETTIMER, outbuf);
		// Removing the pending tick freezes the countdown before the setup controls come back.
		mHandler.removeCallbacks(GetSec);
		timepick.setVisibility(View.VISIBLE);
		texttimer.setVisibility(View.VISIBLE);
		starttimerbtn.setVisibility(View.VISIBLE);
		timerlayout.setVisibility(View.GONE);
		stoptimerbtn.setVisibility(View.GONE);
    }

    public void OnTimerBack(View view){
    	this.finish();
    }
}
