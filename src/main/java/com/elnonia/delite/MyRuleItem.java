/*
 * Adapter that shows each entry of config.rulelist as one list row with its start time, end time,
 * colour band and a summary of the days it repeats on. Rows are bound from the shared
 * config.rulelist on every getView call, so the list has to be refreshed after that list changes.
 * A tap or long tap on a row stores the row index in config.curRule and then posts CONFIG_RULE or
 * CONFIG_EDITRULE to the Handler passed to the constructor. That Handler reacts to the message and
 * can read config.curRule to find the chosen rule.
 */
package com.elnonia.delite;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyRuleItem extends BaseAdapter{

	Handler msgHandler;
	Context context;
	public MyRuleItem(Context context, Handler msgHandler)
	{
		this.context = context;
		this.msgHandler = msgHandler;
	}
	
	@Override
	public int getCount() {
		return config.rulelist.size();
	}

	@Override
	public Object getItem(int position) {
		return config.rulelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if (convertView == null)
		{
			// Views are inflated and looked up only when no recycled row is given; otherwise the
			// cached holder from the row's tag is reused.
			convertView = LayoutInflater.from(context).inflate(R.layout.rule_item, null);
			holder = new ViewHolder();
			holder.starttext = (TextView) convertView.findViewById(R.id.starttext);
			holder.stoptext = (TextView) convertView.findViewById(R.id.stoptext);
			holder.textday = (TextView) convertView.findViewById(R.id.textday);
			holder.rulelayout = (RelativeLayout) convertView.findViewById(R.id.rulelayout);
			holder.startview = (TextView) convertView.findViewById(R.id.startview);
			holder.endview = (TextView) convertView.findViewById(R.id.endview);
			holder.colorbg = (RelativeLayout) convertView.findViewById(R.id.colorbg);
			convertView.setId(position);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		//开始时间
		if(config.rulelist.get(position).start[0] == 0xff)
		{
			holder.starttext.setVisibility(View.GONE);
			holder.startview.setVisibility(View.GONE);
		}else{
			holder.starttext.setVisibility(View.VISIBLE);
			holder.startview.setVisibility(View.VISIBLE);
			// Hour and minute are zero-padded, so start {7, 5} shows as "07:05"; when the first
			// element is 0xff the time and its label are hidden instead.
			String text = String.format("%02d:%02d", config.rulelist.get(position).start[0],config.rulelist.get(position).start[1]);
			holder.starttext.setText(text);
			
		}
		//结束时间
		if(config.rulelist.get(position).end[0] == 0xff)
		{
			holder.stoptext.setVisibility(View.GONE);
			holder.endview.setVisibility(View.GONE);
		}else{
			holder.stoptext.setVisibility(View.VISIBLE);
			holder.endview.setVisibility(View.VISIBLE);
			String text = String.format("%02d:%02d", config.rulelist.get(position).end[0],config.rulelist.get(position).end[1]);
			holder.stoptext.setText(text);
		}
		// Color is used directly as the packed ARGB int for the band's background.
		holder.colorbg.setBackgroundColor(config.rulelist.get(position).Color);

		holder.textday.setText(showcycletime(config.rulelist.get(position).isday));
		// Listeners are set again on every bind because recycled rows would otherwise keep the
		// position captured when they were first bound.
		holder.rulelayout.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View v) {
				// curRule is set before sending CONFIG_RULE so the receiver of the message can read
				// which row was tapped.
				config.curRule = position;
				msgHandler.sendEmptyMessage(config.CONFIG_RULE);
			}			
		});
		holder.rulelayout.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				config.curRule = position;
				// Same pattern as a plain tap, but posts CONFIG_EDITRULE and returns true so no
				// click follows the long press.
				msgHandler.sendEmptyMessage(config.CONFIG_EDITRULE);
				return true;
			}
			
		});
		return convertView;
	}

	/**
	 * Expects a 7-element flag array ordered from Sunday to Saturday. Exact matches of the
	 * workday, weekend and every-day patterns return one word. Any other mix lists the set days,
	 * and an all-zero array returns the "once" text.
	 */
	private String showcycletime(int[] day)
	{
		if(config.compint(day, new int[]{0, 1, 1, 1, 1, 1, 0}))
		{
			return context.getApplicationContext().getString(R.string.workday);
		}else if(config.compint(day, new int[]{1, 0, 0, 0, 0, 0, 1}))
		{
			return context.getApplicationContext().getString(R.string.Weekend);
		}else if(config.compint(day, new int[]{1, 1, 1, 1, 1, 1, 1}))
		{
			return context.getApplicationContext().getString(R.string.everyday);
		}
		String tmpday="";
		// Each set day adds a leading comma and its name, so {0,1,0,1,0,0,0} builds ",Mon,Wed"
		// using the localized names.
		tmpday = tmpday + (day[0] == 1?","+context.getApplicationContext().getString(R.string.sun):"");
		tmpday = tmpday + (day[1] == 1?","+context.getApplicationContext().getString(R.string.mon):"");
		tmpday = tmpday + (day[2] == 1?","+context.getApplicationContext().getString(R.string.tue):"");
		tmpday = tmpday + (day[3] == 1?","+context.getApplicationContext().getString(R.string.wed):"");
		tmpday = tmpday + (day[4] == 1?","+context.getApplicationContext().getString(R.string.thu):"");
		tmpday = tmpday + (day[5] == 1?","+context.getApplicationContext().getString(R.string.fri):"");
		tmpday = tmpday + (day[6] == 1?","+context.getApplicationContext().getString(R.string.sat):"");
		// A non-empty result always starts with a comma, which substring(1) removes, giving
		// "Mon,Wed".
		if(!tmpday.equalsIgnoreCase(""))
		{
			tmpday = tmpday.substring(1);
			return tmpday;
		}
		return context.getApplicationContext().getString(R.string.once);
	}
	
	/**
	 * Holds the row's child views so findViewById runs only once per inflated row.
	 */
	public class ViewHolder
	{
		TextView starttext;
		TextView stoptext;
		TextView textday;
		RelativeLayout rulelayout;
		//触点
		TextView startview;
		TextView endview;
		//颜色
		RelativeLayout colorbg;
	}
}
