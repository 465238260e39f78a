/*
 * Tests the rule list and rule editor for a bulb. Rules made in ruleeditActivity are written into
 * desk.rules, read back into the list with their times, days and colour, and removed from a
 * long-press menu. desk.rules is read as 30-byte records, with the byte at offset 17 holding one
 * bit per day, as dayLabelsNameThePresetsAndOtherwiseTheDays builds them. Another test sends rule
 * and timer messages before the bulb is ready and checks that the Bluetooth thread survives.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stubs.Bulb;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
	private final Phone phone = new Phone();

	private ListView openRules() {
		rulelistActivity rules = BulbRowTest.openFromRow(phone, R.id.rulebtn);
		// The 1500 ms run after opening gives the list time to fill from the bulb before it is
		// read.
		phone.run(1500);
		return rules.findViewById(R.id.listrule);
	}

	private static void pickTime(View field, int hour, int minute) {
		field.performClick();
		// The click must leave a TimePickerDialog as the latest dialog, or the cast fails.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		// A hidden field reads as a dash, so a rule with no off time prints - between its start
		// time and its days.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
	}

	@Test
	public void rulesAndTimerForABulbNotReadyYetLeaveTheBluetoothThreadRunning() {
		phone.start(desk);
		// found, but its characteristics not read yet: rules and timer read and written
		for (int what : new int[] { config.BLE_GETRULE, config.BLE_GETTIMER, config.BLE_SETTIMER, config.BLE_CMD_SETRULE })
			config.SendMsg(null, what, new byte[9]);
		phone.run(1000);
		// After all four messages the thread must still be alive and the row's rule button still
		// enabled.
		assertTrue(config.bleThread.isAlive());
		assertTrue(((ListView) phone.lights.findViewById(R.id.lightlist)).getChildAt(0).findViewById(R.id.rulebtn).isEnabled());
	}

	@Test
	public void rulesAreAddedSentToTheBulbReadBackAndDeleted() {
		phone.start(desk);
		phone.run(1000);
		ListView list = openRules();
		assertEquals(0, list.getCount());

		// Mondays and Wednesdays, on at 07:30 in red, no off time
		((rulelistActivity) list.getContext()).OnRuleAdd(null);
		ruleeditActivity edit = phone.next();
		// checkday1 and checkday3 come back as Mon,Wed, so checkday0 stands for Sunday; this
		// matches bits 0 and 5 reading Sun,Fri below.
		edit.findViewById(R.id.checkday1).performClick();
		edit.findViewById(R.id.checkday3).performClick();
		pickTime(edit.findViewById(R.id.rulestart), 7, 30);
		edit.findViewById(R.id.checkoff).performClick();
		edit.findViewById(R.id.coloron).performClick();
		colordisc disc = phone.next();
		disc.OnClickR(null);
		disc.OnDiscBack(null);
		edit.OnRuleSave(null);
		phone.run(500);
		// every day, 18:00 to 23:15, switched off
		((rulelistActivity) list.getContext()).OnRuleAdd(null);
		edit = phone.next();
		for (int day = 0; day < 7; day++)
			edit.findViewById(R.id.checkday0 + day).performClick();
		pickTime(edit.findViewById(R.id.rulestart), 18, 0);
		pickTime(edit.findViewById(R.id.ruleend), 23, 15);
		edit.findViewById(R.id.enablebtn).performClick();
		edit.OnRuleSave(null);
		phone.run(500);

		// Only the first record, bytes 0 to 29, is compared here; the second record starts at
		// offset 30.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x8a, 7, 30, -1, -1, -1, 0, 0,
				(byte) 200, 0, 0, 1, 0 }, Arrays.copyOfRange(desk.rules, 0, 30));
		// Ticking all seven days gives the mask 0x7f at offset 17 of the second record, and
		// offsets 18 to 21 hold the picked 18:00 and 23:15 as hour, minute, hour, minute.
		assertEquals(0x7f, desk.rules[30 + 17]);
		assertArrayEquals(new byte[] { 18, 0, 23, 15 }, Arrays.copyOfRange(desk.rules, 30 + 18, 30 + 22));

		list = openRules();
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("07:30 - Mon,Wed", text(row, R.id.starttext) + " " + text(row, R.id.stoptext) + " " + text(row, R.id.textday));
		assertEquals(Color.RED, ((android.graphics.drawable.ColorDrawable) row.findViewById(R.id.colorbg).getBackground()).getColor());
		row = list.getChildAt(1);
		assertEquals("18:00 23:15 Every day", text(row, R.id.starttext) + " " + text(row, R.id.stoptext) + " " + text(row, R.id.textday));

		// SceneTest.hold long-presses the first row; no activity may start, only a menu whose item
		// 1 deletes the rule.
		SceneTest.hold(phone, list.getChildAt(0));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		phone.run(500);
		// After the first rule is deleted, record 0 holds the every-day mask and the second
		// record's first byte is 0, leaving one row in the list.
		assertEquals(0x7f, desk.rules[17]);
		assertEquals(0, desk.rules[30]);
		assertEquals(1, openRules().getChildCount());
	}

	@Test
	public void dayLabelsNameThePresetsAndOtherwiseTheDays() {
		// Each row is a day mask with Sunday at bit 0: {0,1,1,1,1,1,0} gives 0x3e, shown as
		// Workdays; {1,0,0,0,0,0,1} gives 0x41, shown as Weekend; all zero is shown as Once; and
		// bits 0 and 5, 0x21, are shown as Sun,Fri.
		int[][] days = { { 0, 1, 1, 1, 1, 1, 0 }, { 1, 0, 0, 0, 0, 0, 1 }, { 0, 0, 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0, 1, 0 } };
		// 150 bytes hold five 30-byte records; four are filled with a first byte of 1 and the
		// fifth stays zero, and the list must show exactly four rows.
		byte[] rules = new byte[150];
		for (int i = 0; i < days.length; i++) {
			rules[i * 30] = 1;
			for (int d = 0; d < 7; d++)
				rules[i * 30 + 17] |= days[i][d] << d;
			rules[i * 30 + 20] = (byte) 0xff;
		}
		// Set before phone.start, so the bulb already holds these records when the app first reads
		// it.
		desk.rules = rules;
		phone.start(desk);
		phone.run(1000);
		ListView list = openRules();
		String[] labels = { "Workdays", "Weekend", "Once", "Sun,Fri" };
		assertEquals(labels.length, list.getChildCount());
		for (int i = 0; i < labels.length; i++)
			assertEquals(labels[i], text(list.getChildAt(i), R.id.textday));
	}
}
