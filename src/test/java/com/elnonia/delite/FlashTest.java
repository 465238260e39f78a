/*
 * Checks that CallMsgReceiver flashes only the bulbs whose call/message switch is on. The switch
 * is turned on for one of two bulbs from its settings screen, then a ringing state, a text message
 * and an idle state are broadcast in turn, and the flashes on each bulb are counted after each
 * one.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.Bulb;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class FlashTest {
	private final Phone phone = new Phone();

	private static long flashes(Bulb bulb) {
		// A flash is counted as a frame whose third byte is 12.
		return bulb.frames.stream().filter(frame -> frame[2] == 12).count();
	}

	private void receive(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// The run after each broadcast lets the receiver's message reach the bulbs before the
		// count is taken.
		phone.run(200);
	}

	@Test
	public void aRingOrATextMessageFlashesTheBulbsWhoseCallSwitchIsOn() {
		Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
		Bulb hall = new Bulb("BLINGLED", "C4:BE:84:00:00:02", 3, 18);
		phone.start(desk, hall);
		phone.run(1000);
		editActivity edit = BulbRowTest.openFromRow(phone, R.id.cfgbtn);
		// Only desk, on the first row, has its switch turned on, so hall must stay at zero
		// flashes.
		edit.findViewById(R.id.switchcallmsg).performClick();

		receive(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_RINGING));
		assertEquals(1, flashes(desk));
		receive(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		assertEquals(2, flashes(desk));
		assertEquals(0, flashes(hall));
		// An idle phone state makes onReceive return early, so the count stays at 2.
		receive(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_IDLE));
		assertEquals(2, flashes(desk));
	}
}
