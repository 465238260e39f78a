/*
 * Tests the settings screen, reached through the lights tab's OnSet: the light list with search,
 * edit and delete; the location permission that search asks for; and the dance switch that turns
 * the microphone level into colour frames. openSettings lets the phone run first and then picks up
 * the activity that OnSet started. The assertions read list rows, the saved LightList preferences,
 * dialogs, toasts and the frames each bulb took.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Bulb;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
	private final Bulb hall = new Bulb("BLINGLED", "C4:BE:84:00:00:02", 3, 18);
	private final Phone phone = new Phone();

	private setActivity openSettings() {
		phone.run(1000);
		((lightActivity) phone.lights).OnSet(null);
		phone.run(50);
		return phone.next();
	}

	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			names.append(((TextView) list.getChildAt(i)).getText()).append(' ');
		return names.toString().trim();
	}

	@Test
	public void listsTheBulbsFindsNewOnesOpensEditAndDeletes() {
		phone.start(desk, hall);
		setActivity set = openSettings();
		assertEquals("1.02", ((TextView) set.findViewById(R.id.textVer)).getText().toString());
		ListView list = set.findViewById(R.id.lightview);
		assertEquals("DELIGHT BLINGLED", names(list));

		// A third bulb at a new address. Once found by the search, it is listed as BLE rather than
		// under its advertised name.
		Bulb lamp = new Bulb("DELIGHT", "C4:BE:84:00:00:03", 3, 18);
		phone.bulbs = new Bulb[] { desk, hall, lamp };
		set.OnFind(null);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// After 3.5 seconds the wait dialog is expected to be closed and the found bulb to be in
		// the list.
		phone.run(3500);
		assertFalse(wait.isShowing());
		assertEquals("DELIGHT BLINGLED BLE", names(list));

		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(editActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Long-pressing row 0 and then choosing context item 1 deletes the desk bulb, both from
		// the list and from the saved preferences, while the newly found lamp stays saved.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		set.onContextItemSelected(new RoboMenuItem(1));
		phone.run(50);
		assertEquals("BLINGLED BLE", names(list));
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("LightList", Context.MODE_PRIVATE)
				.getString("list", "");
		assertFalse(saved, saved.contains("C4:BE:84:00:00:01"));
		assertTrue(saved, saved.contains("C4:BE:84:00:00:03"));
	}

	@Test
	public void grantingLocationStartsTheSearchAndDenyingItSaysWhere() {
		phone.start(desk);
		setActivity set = openSettings();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		set.OnFind(null);
		// The request code is taken from the last permission request, so the result is fed back as
		// the answer to the request the screen made.
		int request = shadowOf(set).getLastRequestedPermission().requestCode;
		set.onRequestPermissionsResult(request, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("The permission was denied. Allow it in the app settings", ShadowToast.getTextOfLatestToast());

		// Granting the permission is not enough on its own. The result has to be delivered again
		// with PERMISSION_GRANTED before the search starts, which shows as the wait dialog and a
		// registered LE scan callback.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		set.onRequestPermissionsResult(request, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED });
		phone.run(50);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void danceTurnsTheMicrophoneLevelIntoColourFramesForConnectedBulbs() throws InterruptedException {
		// Every microphone read fills the buffer with 100, a steady loud level.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, (byte) 100);
				return size;
			}
		});
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		phone.start(desk, hall);
		setActivity set = openSettings();
		set.findViewById(R.id.switchbtn0).performClick();
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			phone.run(50);
		}
		// The switch is turned off again before the checks.
		set.findViewById(R.id.switchbtn0).performClick();
		// loud: the top level, red
		assertEquals(Color.RED, desk.color);
		assertEquals(Color.RED, hall.color);
		// Byte 2 of a frame is its command. The last dance frame carries 13, which the bulb
		// handles like 3, setting colour and brightness.
		assertEquals(13, desk.frames.get(desk.frames.size() - 1)[2]);
	}
}
