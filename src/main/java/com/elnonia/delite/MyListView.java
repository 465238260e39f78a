/*
 * List adapter that draws one row per saved light, enables its controls only when the light is
 * linked and connected, and turns each press into a message. Buttons set config.curBulb to the
 * row's position and post to the handler given to the constructor; the brightness slider instead
 * calls config.SendMsg with BLE_BTN_BR after updating the light's br. Count and items come from
 * config.lights, while row names come from the list passed in.
 */
package com.elnonia.delite;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

public class MyListView extends BaseAdapter
{
	private List<config.light> lights;
	Context context;
	Handler msgHandler;
    /**
     * Shared by every row's slider listener: istouch marks a drag in progress and bri holds the
     * last reported progress.
     */
    private boolean istouch = false; 
    private int bri = 0;
	
	public MyListView(Context context, List<config.light> lights, Handler mHandler)
	{
	  this.lights = lights;
	  this.context = context ;
	  msgHandler = mHandler;
	}
	@Override
	public int getCount() {
		return config.lights.size();
	}
	@Override
	public Object getItem(int index) {
	  return config.lights.get(index);
	}
	@Override
	public long getItemId(int index) {
		return index;
	}

	  @Override
	  public View getView(int ps, View view, ViewGroup parent) {
	  // Rows are reused: a new view is inflated and its holder kept in the tag, otherwise the tag
	  // is read back. Listeners are reattached on every call so they capture the current ps.
	  ViewHolder holder =null ;
	  if (view == null) {
		 //使用自定义的light_view作为布局
	     view = LayoutInflater.from(context).inflate(R.layout.light_view,null);
	     //初始化组件
	     holder = new ViewHolder();
	     holder.title =(TextView)view.findViewById(R.id.lightname);
	     holder.bright =(SeekBar)view.findViewById(R.id.seekbr);
	     holder.colorbtn = (Button)view.findViewById(R.id.colorbtn);
	     holder.rulebtn = (Button)view.findViewById(R.id.rulebtn);
	     holder.timebtn = (Button)view.findViewById(R.id.timebtn);
	     holder.cfgbtn = (Button)view.findViewById(R.id.cfgbtn);
	     holder.bulbstyle = (ImageView)view.findViewById(R.id.bulbstyle);
	     
	     holder.switchlight = (ToggleButton)view.findViewById(R.id.switchlight);
	     
	     holder.waitbtn = (ProgressBar)view.findViewById(R.id.waitbtn);
	     //将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
	     
	     view.setId(ps);
	     view.setTag(holder);
	     
	     }
       else
       {
	    //取出保存的对象
		holder = (ViewHolder)view.getTag(); 
		}
		// Controls are usable only when islink is at most 3 and mConnectionState is CONNECTED.
		// Otherwise they are disabled, and the spinner shows only while isfind is set.
		if(config.lights.get(ps).islink <= 3 && config.lights.get(ps).mConnectionState == config.CONNECTED)
		{
		holder.colorbtn.setEnabled(true);
		holder.cfgbtn.setEnabled(true);
		holder.timebtn.setEnabled(true);
		holder.rulebtn.setEnabled(true);
		holder.bright.setEnabled(true);
		holder.switchlight.setEnabled(true);
		holder.waitbtn.setVisibility(View.GONE);
		}
		else
		{
		holder.colorbtn.setEnabled(false);
		holder.cfgbtn.setEnabled(false);
		holder.timebtn.setEnabled(false);
		holder.rulebtn.setEnabled(false);
		holder.bright.setEnabled(false);
		holder.switchlight.setEnabled(false);
		if(config.lights.get(ps).isfind)
		     holder.waitbtn.setVisibility(View.VISIBLE);
		else
		     holder.waitbtn.setVisibility(View.GONE);
		}
		holder.title.setText(lights.get(ps).name);

		// Style 0 shows the bulb image and 1 the strip; any other value leaves whatever image the
		// reused row already shows.
		if(config.lights.get(ps).style == 0)
			holder.bulbstyle.setImageResource(R.drawable.bulb);
		else if(config.lights.get(ps).style == 1)
			holder.bulbstyle.setImageResource(R.drawable.strip);
		
		holder.bright.setProgress(lights.get(ps).br);

		// The toggle shows on for any non-zero brightness and off at 0.
		if(lights.get(ps).br != 0)
			holder.switchlight.setChecked(true);
		else
			holder.switchlight.setChecked(false);
	    
    	
	    holder.colorbtn.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// curBulb is set before the message so the receiver knows which light the press
	    		// was for.
	    		config.curBulb = ps;
	    		msgHandler.obtainMessage(config.BTN_COLOR).sendToTarget();  //发送要求编辑事件消息           
	    		           	
	   			}
	  	  });
	    holder.switchlight.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		config.curBulb = ps;
	    		msgHandler.sendEmptyMessage(config.BTN_POWER);  //发送要求开关灯事件消息           
		
	   			}
	  	  });
	    
	    holder.rulebtn.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
				
	    		config.curBulb = ps;
	    		msgHandler.obtainMessage(config.BTN_RULE).sendToTarget();  //发送要求编辑事件消息    
	    		               	
	   			}
	  	  });
	    holder.timebtn.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		config.curBulb = ps;
	    		msgHandler.obtainMessage(config.BTN_TIMER).sendToTarget();  //发送要求编辑事件消息  
	    		
	    		System.out.printf("time btn = %d\n", ps);
	   			}
	  	  });
	    holder.cfgbtn.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		config.curBulb = ps;
	    		msgHandler.obtainMessage(config.BTN_EDIT).sendToTarget();  //发送要求编辑事件消息           
		
	   			}
	  	  });
	    
	    // The slider sends through config.SendMsg with a null handler instead of msgHandler, after
	    // writing the new br into the light.
	    holder.bright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	          
	      @Override
	      public void onStopTrackingTouch(SeekBar seekBar) {
	    	                 istouch = false;
	    			         // On release the final value is stored and sent, so the last position
	    			         // is sent even when it fell within the threshold below.
	    			         config.lights.get(ps).br = bri;
	    			         config.curBulb = ps;
	    			         config.SendMsg(null, config.BLE_BTN_BR, null);
	    			         
	    			
	          }
	      
	      @Override
	      public void onStartTrackingTouch(SeekBar seekBar) {
	    	           // A press sends the light's current brightness straight away, before any
	    	           // movement.
	    	           istouch = true;
	    	           config.curBulb = ps;
	    	           config.SendMsg(null, config.BLE_BTN_BR, null);
	    	         
	          }
	      
	      @Override
	      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    	           // bri is updated even for changes made from code, such as setProgress in
	    	           // getView, but without a drag nothing is sent.
	    	           bri = progress;
	    	           if(!istouch) return;
	                   
	                   // Only push brightness updates when the change exceeds 10
	                   if(Math.abs(bri - config.lights.get(ps).br) > 10){
	                	   config.lights.get(ps).br = progress;
	    			       config.SendMsg(null, config.BLE_BTN_BR, null);
	                	                                                    }
	    			         
	          }
	  });
	return view;
	}

	public class ViewHolder{
	TextView title;
	SeekBar bright;
	ToggleButton switchlight;
	Button colorbtn;
	Button rulebtn;
	Button timebtn;
	Button cfgbtn;
	ImageView bulbstyle;
	ProgressBar waitbtn;
	                     }
}
