/*
 * Tests the bulb settings screen, editActivity, opened with the row's cfgbtn: renaming, the NFC
 * and call/message switches, reset, the firmware label, and how long a name may be. rename drives
 * the dialog that the rename button shows and presses OK. saved reads the list the app stores in
 * the LightList shared preferences, where the call/message switch is checked.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Bulb;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
	private final Phone phone = new Phone();

	private editActivity openEdit(Bulb bulb) {
		phone.start(bulb);
		phone.run(1000);
		return BulbRowTest.openFromRow(phone, R.id.cfgbtn);
	}

	/** Opens the rename dialog, types text, appends more and presses OK. */
	private void rename(editActivity edit, String text, String more) {
		edit.OnEditName(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the app's MyEditText; appending after setText tests the limit on
		// typed input, and in the second test the extra v is dropped.
		MyEditText field = (MyEditText) shadowOf(dialog).getView();
		field.setText(text);
		field.append(more);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(100);
	}

	private static String saved() {
		// Returns the empty string when nothing has been stored under list.
		return RuntimeEnvironment.getApplication().getSharedPreferences("LightList", Context.MODE_PRIVATE).getString("list", "");
	}

	@Test
	public void renameSwitchesAndResetReachTheBulbAndAnEmptyNameIsRefused() {
		Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 21);
		editActivity edit = openEdit(desk);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.nfclayout).getVisibility());
		assertEquals("V3.21", ((TextView) edit.findViewById(R.id.fwname)).getText().toString());

		rename(edit, "Desk", "");
		assertEquals("Desk", desk.name);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals("Desk", ((TextView) edit.findViewById(R.id.devname)).getText().toString());
		// The frame count is taken before the empty rename; an equal count afterwards shows that
		// no frame went to the bulb for a refused name.
		int frames = desk.frames.size();
		rename(edit, "", "");
		assertEquals("The name is empty", ShadowToast.getTextOfLatestToast());
		assertEquals("Desk", desk.name);
		assertEquals("Desk", ((TextView) edit.findViewById(R.id.devname)).getText().toString());
		assertEquals(frames, desk.frames.size());

		edit.findViewById(R.id.switchnfc).performClick();
		phone.run(100);
		assertEquals(1, desk.nfc);
		edit.findViewById(R.id.switchcallmsg).performClick();
		// Passing saved() as the assertion message prints the stored JSON if the check fails.
		assertTrue(saved(), saved().contains("\"cmg\":1"));
		// Cleared so that the Done checked next comes from the reset and not from the earlier
		// rename.
		ShadowToast.reset();
		edit.OnReset(null);
		phone.run(100);
		// The bulb sees the reset as a last frame whose third byte is 11, and the reset also sets
		// cmg back to 0 in the saved list.
		assertEquals(11, desk.frames.get(desk.frames.size() - 1)[2]);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertTrue(saved(), saved().contains("\"cmg\":0"));
	}

	@Test
	public void aNameStopsAt21BytesInTheFieldAnd20OnTheBulbAndNfcHidesUpToFirmware32() {
		Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
		editActivity edit = openEdit(desk);
		// Firmware 3.18 hides the NFC row here, while 3.21 in the test above shows it.
		assertEquals(View.GONE, edit.findViewById(R.id.nfclayout).getVisibility());
		// Twenty-one letters plus a twenty-second: the field keeps the first 21 and the bulb
		// receives the first 20.
		rename(edit, "abcdefghijklmnopqrstu", "v");
		assertEquals("abcdefghijklmnopqrstu", ((TextView) edit.findViewById(R.id.devname)).getText().toString());
		assertEquals("abcdefghijklmnopqrst", desk.name);
	}
}
