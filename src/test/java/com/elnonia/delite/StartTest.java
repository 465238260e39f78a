/*
 * Covers app start-up: what the two tabs show with no bulb, and how a sync fills each light row
 * and sets each bulb's clock. It also covers skipping a malformed answer, which bulbs are listed
 * from saved preferences, and how missing location permission, missing Bluetooth LE or a
 * switched-off adapter are handled. Most tests start a Phone with some bulbs and read
 * phone.lights, phone.scenes or phone.main; the last two build MainActivity directly.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Message;
import java.util.Calendar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubs.Bulb;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void withNoBulbAroundTheAppSaysSoAndOpensBothTabs() {
		Phone phone = new Phone();
		phone.start();
		// With no bulb the light list stays empty, yet the scenes tab still shows its Lighting
		// slot and hides the second slot.
		assertEquals("No bulb found", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) phone.lights.findViewById(R.id.lightlist)).getCount());
		assertEquals(View.VISIBLE, phone.scenes.findViewById(R.id.spscenebtn1).getVisibility());
		assertEquals("Lighting", ((TextView) phone.scenes.findViewById(R.id.scenename1)).getText().toString());
		assertEquals(View.INVISIBLE, phone.scenes.findViewById(R.id.spscenebtn2).getVisibility());
	}

	@Test
	public void syncShowsEachBulbsNameAndStateAndSavesTheNames() {
		Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
		Bulb hall = new Bulb("BLINGLED", "C4:BE:84:00:00:02", 3, 18);
		// The names and brightnesses set here before the start are what the bulbs report, so the
		// rows should show Desk at 120 and Hall switched off.
		desk.name = "Desk";
		desk.brightness = 120;
		hall.name = "Hall";
		hall.brightness = 0;
		Phone phone = new Phone();
		phone.start(desk, hall);
		// The checks follow 11 seconds of looper time, which is enough here for both bulbs to
		// sync.
		phone.run(11000);
		ListView list = phone.lights.findViewById(R.id.lightlist);
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("Desk", ((TextView) row.findViewById(R.id.lightname)).getText().toString());
		assertEquals(120, ((SeekBar) row.findViewById(R.id.seekbr)).getProgress());
		assertTrue(((ToggleButton) row.findViewById(R.id.switchlight)).isChecked());
		// Desk's colour button is enabled, and Hall's rule button is enabled even though Hall is
		// off.
		assertTrue(((Button) row.findViewById(R.id.colorbtn)).isEnabled());
		row = list.getChildAt(1);
		assertEquals("Hall", ((TextView) row.findViewById(R.id.lightname)).getText().toString());
		assertFalse(((ToggleButton) row.findViewById(R.id.switchlight)).isChecked());
		assertTrue(((Button) row.findViewById(R.id.rulebtn)).isEnabled());
		// the bulb's clock is set to the phone's
		byte[] clock = desk.frames.get(0);
		Calendar now = Calendar.getInstance();
		assertEquals(1, clock[2]);
		// floorMod keeps the minute difference in 0..1439, which allows one minute to pass and
		// wraps at midnight: now 00:00 against a sent 23:59 gives floorMod(0 - 1439, 1440) = 1.
		assertTrue(Math.floorMod(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - clock[6] * 60 - clock[5], 1440) <= 1);
		// & 0xff reads both year bytes unsigned.
		assertEquals(now.get(Calendar.YEAR), (clock[9] & 0xff) * 256 + (clock[10] & 0xff));
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("LightList", Context.MODE_PRIVATE)
				.getString("list", "");
		assertTrue(saved, saved.contains("\"name\":\"Desk\"") && saved.contains("\"name\":\"Hall\""));
	}

	@Test
	public void anAnswerLongerThanItsLengthIsDroppedAndTheNextOnesAreStillRead() {
		Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
		Phone phone = new Phone();
		phone.start(desk);
		phone.run(1000);
		// a status answer (length 12) padded to 20 bytes, as the Bluetooth service hands it on
		byte[] padded = new byte[20];
		padded[0] = 0x0f;
		padded[1] = 12;
		// Command byte 4 marks the frame as a status answer.
		padded[2] = 4;
		// The piece is posted to the Bluetooth thread's handler as a data message with TAG 0, the
		// way a notification arrives.
		Message notification = config.bleThread.getHandler().obtainMessage(config.ACTION_DATA_AVAILABLE);
		notification.getData().putInt("TAG", 0);
		notification.getData().putByteArray("EXTRA_DATA", padded);
		notification.sendToTarget();
		// The brightness changes after the malformed answer, so the row can show 90 only if later
		// status answers are still parsed.
		desk.brightness = 90;
		phone.run(10000);
		View row = ((ListView) phone.lights.findViewById(R.id.lightlist)).getChildAt(0);
		assertEquals(90, ((SeekBar) row.findViewById(R.id.seekbr)).getProgress());
	}

	@Test
	public void savedBulbsAreListedAtTheNextStartAndNoNewOneIsAddedThen() {
		Phone phone = new Phone();
		// The first run saves both bulbs to preferences.
		phone.start(new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18), new Bulb("BLINGLED", "C4:BE:84:00:00:02", 3, 18));
		phone.run(1000);
		phone = new Phone();
		// The second start sees only a bulb at a new address, :03.
		phone.start(new Bulb("DELIGHT", "C4:BE:84:00:00:03", 3, 18));
		ListView list = phone.lights.findViewById(R.id.lightlist);
		// Only the two saved bulbs are listed and the new bulb is not added; BLINGLED, absent this
		// time, has its colour button disabled.
		assertEquals(2, list.getChildCount());
		assertEquals("DELIGHT", ((TextView) list.getChildAt(0).findViewById(R.id.lightname)).getText().toString());
		assertEquals("BLINGLED", ((TextView) list.getChildAt(1).findViewById(R.id.lightname)).getText().toString());
		assertFalse(list.getChildAt(1).findViewById(R.id.colorbtn).isEnabled());
	}

	@Test
	public void locationAskedAtTheStartAndDeniedSaysWhereToAllowIt() {
		Phone phone = new Phone();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		phone.start();
		// The request is read from the main activity, which asks for location as it starts.
		int request = shadowOf(phone.main).getLastRequestedPermission().requestCode;
		phone.main.onRequestPermissionsResult(request, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("The permission was denied. Allow it in the app settings", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutBluetoothLeTheAppSaysSoAndClosesWithNoServiceToUnbind() {
		new Phone();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// as on a phone, unbinding a service that was never bound throws
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Bluetooth LE is not supported on this phone", ShadowToast.getTextOfLatestToast());
		assertTrue(start.get().isFinishing());
		// Since no service was bound, destroy ending without an exception shows that nothing was
		// unbound.
		start.destroy();
	}

	@Test
	public void withBluetoothOffTheAppTurnsItOnAndCarriesOnOnceItIsOn() {
		Phone phone = new Phone();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter starts switched off, so start-up has to turn it on.
		shadowOf(adapter).setEnabled(false);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Turning Bluetooth on…", ShadowToast.getTextOfLatestToast());
		assertTrue(adapter.isEnabled());
		phone.run(3500);
		// With Bluetooth just switched on, no activity has been started yet.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Only after this state-changed broadcast does start-up carry on to frameActivity.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		phone.run(3500);
		assertEquals(frameActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
