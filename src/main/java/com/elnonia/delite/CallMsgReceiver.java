package com.elnonia.delite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Flashes the bulbs whose call/message switch is on (cmg) when the phone rings or a text message
 * comes in. config.SendMsg drops the message while the app's Bluetooth thread is not running.
 */
public class CallMsgReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())
				&& !TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
			return;
		config.SendMsg(null, config.BLE_CMG, null);
	}
}
