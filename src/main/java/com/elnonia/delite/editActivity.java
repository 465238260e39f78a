/*
 * Settings screen for the bulb at config.curBulb. onResume fills the name, version and two toggles
 * from that light; the rename, toggle and reset actions change the light in config.lights and then
 * post a packet through config.SendMsg with mHandler as reply handler, or save with
 * config.WriteList. onCreate registers mHandler as config.editHandler, and both of its cases show
 * a confirmation toast.
 */
package com.elnonia.delite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class editActivity extends Activity {


	private TextView devname,fwname;
	private ToggleButton switchnfc,switchcallmsg;
	private RelativeLayout nfclayout;
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case config.BLE_CTRL_RESET:
				Toast toast2 = Toast.makeText(getApplicationContext(), getString(R.string.confsuccessful), Toast.LENGTH_LONG);
				toast2.setGravity(Gravity.CENTER, 0, 0);
				toast2.show();
				
				// Called directly to reload the views, which then show the cmg and nfc values
				// OnReset cleared.
				onResume();
				break;
			case config.RESPONSE_SETNAME:
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.confsuccessful), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);
		devname=(TextView)findViewById(R.id.devname);
        fwname=(TextView)findViewById(R.id.fwname);
        switchnfc=(ToggleButton)findViewById(R.id.switchnfc);
        switchcallmsg=(ToggleButton)findViewById(R.id.switchcallmsg);
        nfclayout=(RelativeLayout)findViewById(R.id.nfclayout);
		config.editHandler=mHandler;
	}
	
	@Override  
    protected void onResume()   
    {   
		switchnfc.setChecked(config.lights.get(config.curBulb).nfc==1);
	     switchcallmsg.setChecked(config.lights.get(config.curBulb).cmg==1);
	     devname.setText(config.lights.get(config.curBulb).name);
	     fwname.setText("V"+config.lights.get(config.curBulb).ver);
	     // Strict comparison: "3.20" parses to 3.2 and hides the NFC row, "3.21" shows it; a
	     // non-numeric ver throws NumberFormatException.
	     if(Float.parseFloat(config.lights.get(config.curBulb).ver)>3.2)
	     {
	     nfclayout.setVisibility(View.VISIBLE);
	     }
	     else
	     {
	     nfclayout.setVisibility(View.GONE);
	     }
        super.onResume();  
    }  
	
	public void OnEditName(View v)
	{
		 AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.modifyname)).setIcon(
                 android.R.drawable.ic_dialog_info);
			final MyEditText lv=new MyEditText(this);
			builder.setView(lv)
			 .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int whichButton) {
                	SetName(lv.getText().toString());
 					// Re-read from the light rather than the dialog, so a rejected empty name
 					// leaves the old name on screen.
 					devname.setText(config.lights.get(config.curBulb).name);
                 }
             }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
			// Filled after show(), since lv is the same view the dialog holds; the cursor is then
			// placed after the last character.
			lv.setText(config.lights.get(config.curBulb).name);
			lv.setSelection(lv.getText().toString().length());	
	}

	public void SetName(String name)
	{
		
		if(name.length()==0)
		{
			Toast toast = Toast.makeText(this, getResources().getString(R.string.nameisempty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
				
			return;
		}
		System.out.printf("set %d name = %s\n",config.curBulb,name);
		config.lights.get(config.curBulb).name=name;
		
		// The name is not in the message; only the entry in config.lights holds it, and it is not
		// saved with WriteList here.
		config.SendMsg(mHandler,config.BLE_SETNAME,null);
	}
	
	
	
	public void OnBack(View v)
	{
		this.finish();
	}
	
	public void OnSwitchBtn(View v)
	{
		config.lights.get(config.curBulb).nfc=switchnfc.isChecked()?1:0;
		
		System.out.printf("set nfc=%d\n",config.lights.get(config.curBulb).nfc);

		byte []b = new byte[11];
			b[0]=0x0f;	b[1]=0x07;
			b[2]=0x05;	b[3]=00;
			b[4]=(byte)config.lights.get(config.curBulb).nfc;b[5]=0x01;b[6]=0;b[7]=0;
			// Check byte is 1 plus bytes 2 to 7: with nfc=1, 1+5+0+1+1+0+0 = 8, so b[8] = 0x08;
			// with nfc=0 it is 0x07.
			int check=1;
			for(int i=2;i<b.length-3;i++)
				check+=b[i];
			b[8]=(byte)(check&0xff);
			b[9]=(byte)0xff;	b[10]=(byte)0xff;
			config.SendMsg(mHandler, config.BLE_NFC,b);

	}
	
	public void OnSwitchCallMsg(View v)
	{
		// Only stored and saved; no packet is sent for this toggle.
		config.lights.get(config.curBulb).cmg=switchcallmsg.isChecked()?1:0;
		config.WriteList();
	}
	
	public void OnReset(View v)
	{
		byte []b = new byte[9];
		b[0]=0x0f;b[1]=0x05;
		b[2]=0x0b;b[3]=0x00;
		b[4]=0x00;b[5]=0x00;
		// Precomputed with the same check rule: 1 + 0x0b + 0 + 0 + 0 = 12 = 0x0c.
		b[6]=0x0c;
		b[7]=(byte)0xff;	b[8]=(byte)0xff;
		config.SendMsg(mHandler, config.BLE_CTRL_RESET,b);
	
		// Cleared and saved right after posting, without waiting for the reply.
		config.lights.get(config.curBulb).cmg=0;
		config.lights.get(config.curBulb).nfc=0;
		config.WriteList();
	}


}
