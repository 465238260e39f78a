/*
 * Tests the per-bulb timer screen, opened from a light row's timer button. It checks setting a
 * duration on the picker, sending the end time to the bulb, counting down, stopping, and how an
 * end time already past is shown. The bulb's timer field holds the last timer written: a state
 * byte followed by the second, minute, hour, day, month and year of the end.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Bulb;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	private final Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
	private final Phone phone = new Phone();

	private timerActivity openTimer() {
		timerActivity timer = BulbRowTest.openFromRow(phone, R.id.timebtn);
		phone.run(500);
		return timer;
	}

	private static String countdown(timerActivity timer) {
		return ((TextView) timer.findViewById(R.id.timersec)).getText().toString();
	}

	@Test
	public void startSendsTheEndTimeCountsDownAndStopClearsIt() {
		phone.start(desk);
		phone.run(1000);
		timerActivity timer = openTimer();
		assertEquals(View.VISIBLE, timer.findViewById(R.id.timePicker).getVisibility());
		TimePicker picker = timer.findViewById(R.id.timePicker);
		picker.setHour(1);
		picker.setMinute(30);
		// 1 h 30 min is 5400 s, the offset used for the expected end below.
		assertEquals("The bulb turns off in 1 h 30 min", ((TextView) timer.findViewById(R.id.texttimer)).getText().toString());
		long end = System.currentTimeMillis() + 5400 * 1000L;
		timer.findViewById(R.id.starttimerbtn).performClick();
		phone.run(100);
		// Once started, the countdown shows one second less than the chosen time.
		assertEquals("01:29:59", countdown(timer));
		// State 2 marks a running timer; stopping later writes 0.
		assertEquals(2, desk.timer[0]);
		Calendar sent = Calendar.getInstance();
		// Calendar months are zero-based, so the sent month is lowered by one, and the year's high
		// and low bytes are read unsigned.
		sent.set((desk.timer[6] & 0xff) * 256 + (desk.timer[7] & 0xff), desk.timer[5] - 1, desk.timer[4], desk.timer[3],
				desk.timer[2], desk.timer[1]);
		// The 3-second margin covers both the milliseconds left in sent by getInstance and the
		// time between the two clock readings.
		assertTrue(Math.abs(sent.getTimeInMillis() - end) < 3000);

		// Reopening the screen resumes the countdown instead of showing the picker.
		timer = openTimer();
		assertTrue(countdown(timer), countdown(timer).startsWith("01:29:5"));
		assertEquals(View.VISIBLE, timer.findViewById(R.id.stoptimerbtn).getVisibility());
		timer.findViewById(R.id.stoptimerbtn).performClick();
		phone.run(100);
		assertEquals(0, desk.timer[0]);
		assertEquals(View.VISIBLE, timer.findViewById(R.id.starttimerbtn).getVisibility());
	}

	@Test
	public void aTimerWhoseEndHasPassedShowsThePickerAgain() {
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -5);
		// The year is stored as two bytes: year / 256, and the low byte that the byte cast leaves.
		desk.timer = new byte[] { 2, (byte) past.get(Calendar.SECOND), (byte) past.get(Calendar.MINUTE),
				(byte) past.get(Calendar.HOUR_OF_DAY), (byte) past.get(Calendar.DAY_OF_MONTH), (byte) (past.get(Calendar.MONTH) + 1),
				(byte) (past.get(Calendar.YEAR) / 256), (byte) past.get(Calendar.YEAR) };
		phone.start(desk);
		phone.run(1000);
		timerActivity timer = openTimer();
		// An end five minutes in the past counts as no running timer, so the picker is shown and
		// the stop button is gone.
		assertEquals(View.VISIBLE, timer.findViewById(R.id.timePicker).getVisibility());
		assertEquals(View.GONE, timer.findViewById(R.id.stoptimerbtn).getVisibility());
	}
}
