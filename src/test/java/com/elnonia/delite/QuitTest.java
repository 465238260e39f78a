/*
 * Checks the quit prompt on the tabs. Menu on the Scenes tab followed by the negative button
 * leaves the main activity running. Back on the Lights tab followed by the positive button
 * finishes both activities, clears config.mBluetoothLeService and closes the bulb's GATT
 * connection.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.Bulb;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class QuitTest {
	@Test
	public void backOrMenuOnATabAsksThenDisconnectsTheBulbsAndClosesTheApp() {
		Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
		Phone phone = new Phone();
		phone.start(desk);
		phone.run(1000);
		phone.scenes.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The negative button keeps the app running, so main must not be finishing afterwards.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.run(100);
		assertFalse(phone.main.isFinishing());

		phone.lights.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit DeLite?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(100);
		assertTrue(phone.lights.isFinishing());
		assertTrue(phone.main.isFinishing());
		assertNull(config.mBluetoothLeService);
		// Reads the first GATT recorded for the bulb's address, so the check covers the single
		// connection made to it.
		assertTrue(shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:BE:84:00:00:01"))
				.getBluetoothGatts().get(0)).isClosed());
	}
}
