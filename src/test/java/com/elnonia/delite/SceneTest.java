/*
 * Drives the scenes screen with the desk and hall bulbs. Each test starts the phone with both
 * bulbs, writes its scenes straight into the app's SQLite scene table, and then opens
 * sceneActivity afresh so that the screen lists them. Taps, long presses and swipes go to the
 * screen's views. The results are read back from the bulbs' fields, the visible slot names, the
 * database and the intents that were started. Slot 0 shows the built-in Lighting slot, so stored
 * scenes begin at slot 1.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.ViewFlipper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.Bulb;
import stubs.Phone;

/**
 * Native graphics mode lets the swipe test draw the page dots into a bitmap and read real pixel
 * colours back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneTest {
	private final Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
	private final Bulb hall = new Bulb("BLINGLED", "C4:BE:84:00:00:02", 3, 18);
	private final Phone phone = new Phone();

	/**
	 * Opens a new connection to the app's database file on every call; addScene closes the one it
	 * opens.
	 */
	static SQLiteDatabase db() {
		return SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/" + DBManager.DB_NAME, null);
	}

	static void addScene(String name, String rule) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("rule", rule);
		SQLiteDatabase db = db();
		db.insert("scene", null, values);
		db.close();
	}

	/** The app with its scenes screen opened afresh, after the test's scenes were stored. */
	private Activity scenes(int count) {
		phone.start(desk, hall);
		phone.run(1000);
		// Every stored scene has the same three entries. The middle one, GONE at address :09,
		// matches neither bulb the phone started, so applying a scene also shows how an unknown
		// bulb is handled.
		for (int i = 1; i <= count; i++)
			addScene("Scene " + i, "[{\"name\":\"DELIGHT\",\"addr\":\"C4:BE:84:00:00:01\",\"color\":-65536,\"br\":80,\"x\":0,\"y\":0},"
					+ "{\"name\":\"GONE\",\"addr\":\"C4:BE:84:00:00:09\",\"color\":-16711936,\"br\":10,\"x\":0,\"y\":0},"
					+ "{\"name\":\"BLINGLED\",\"addr\":\"C4:BE:84:00:00:02\",\"color\":-16776961,\"br\":40,\"x\":0,\"y\":0}]");
		// The screen is launched only after the inserts, so it opens with the stored scenes
		// already in the table.
		return phone.launch(new Intent(RuntimeEnvironment.getApplication(), sceneActivity.class));
	}

	private static String slot(Activity scenes, int n) {
		// Relies on the slot views' ids being spaced three apart, so slot n's name view is
		// scenename1 + 3n; for slot 2 that is scenename1 + 6. A name that is not VISIBLE reads as
		// "-", which marks an empty slot in the asserted strings.
		TextView name = scenes.findViewById(R.id.scenename1 + n * 3);
		return name.getVisibility() == View.VISIBLE ? name.getText().toString() : "-";
	}

	/** Holds a finger on the middle of view past the long-press time, then lifts it. */
	static void hold(Phone phone, View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2, 0));
		// Running the looper past the long-press timeout lets the pending long press fire while
		// the finger is still down; lifting sooner would make it a tap.
		phone.run(ViewConfiguration.getLongPressTimeout() + 100);
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() / 2,
				view.getHeight() / 2, 0));
		phone.run(50);
	}

	@Test
	public void aTapAppliesASceneTheLightingSlotAllWhiteAndAllOnAndOffEveryBulb() {
		sceneActivity scenes = (sceneActivity) scenes(1);
		// Lighting sits in slot 0, the one stored scene in slot 1, and slot 2 is empty.
		assertEquals("Lighting Scene 1 -", slot(scenes, 0) + " " + slot(scenes, 1) + " " + slot(scenes, 2));
		// sceneimg2 is slot 1's image, so this applies Scene 1, whose desk and hall entries carry
		// brightness 80 and 40.
		scenes.findViewById(R.id.sceneimg2).performClick();
		phone.run(200);
		// the scene's second bulb is no longer listed: it changes no other bulb
		assertEquals(Color.RED, desk.color);
		assertEquals(80, desk.brightness);
		assertEquals(Color.BLUE, hall.color);
		assertEquals(40, hall.brightness);
		scenes.OnAllOff(null);
		phone.run(200);
		assertEquals(0, desk.brightness + hall.brightness);
		scenes.OnAllOn(null);
		phone.run(200);
		// After all on, each bulb is back at 200, and 200 + 200 = 400.
		assertEquals(400, desk.brightness + hall.brightness);
		// sceneimg1 is the Lighting slot, which here sets the desk to white and the hall to
		// brightness 200.
		scenes.findViewById(R.id.sceneimg1).performClick();
		phone.run(200);
		assertEquals(Color.WHITE, desk.color);
		assertEquals(200, hall.brightness);
	}

	@Test
	public void aLongPressRenamesDeletesOrEditsAScene() {
		Activity scenes = scenes(2);
		// A long click on the Lighting slot opens no menu; only stored scenes have one.
		scenes.findViewById(R.id.sceneimg1).performLongClick();
		assertEquals(0, ShadowAlertDialog.getShownDialogs().size());
		// A held finger opens Scene 1's menu. The assert below checks that the hold did not also
		// apply the scene as a tap would, since the desk keeps its initial white.
		hold(phone, scenes.findViewById(R.id.sceneimg2));
		assertEquals(Color.WHITE, desk.color);
		// Menu item 2 renames the scene; its dialog's view is the text field that takes the new
		// name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(rename).getView()).setText("Night");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(50);
		assertEquals("Night Scene 2", slot(scenes, 1) + " " + slot(scenes, 2));
		// ORDER BY id LIMIT 1 picks the first stored row, the one that held Scene 1.
		assertEquals("Night", DatabaseUtils.stringForQuery(db(), "SELECT name FROM scene ORDER BY id LIMIT 1", null));

		scenes.findViewById(R.id.sceneimg3).performLongClick();
		// Item 1 deletes Scene 2 from both slot 2 and the table, leaving one row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Night -", slot(scenes, 1) + " " + slot(scenes, 2));
		assertEquals(1, DatabaseUtils.queryNumEntries(db(), "scene"));

		scenes.findViewById(R.id.sceneimg2).performLongClick();
		// Item 0 starts colorscene with the EDIT flag set for the scene.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(colorscene.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("EDIT", false));
	}

	@Test
	public void aSwipeOverTenScenesMovesToPageTwoAndThePageDotsShowIt() {
		Activity scenes = scenes(10);
		long t = SystemClock.uptimeMillis();
		// A leftward drag from x 300 to x 40 in 60-pixel steps over 50 ms is taken as a move to
		// the next page.
		scenes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		for (int i = 1; i <= 4; i++)
			scenes.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 60, 200, 0));
		scenes.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 200, 0));
		phone.run(500);
		// curpage is zero-based, so 1 is the second page, which is expected to open with Scene 9
		// and Scene 10.
		assertEquals(1, config.curpage);
		assertEquals(1, ((ViewFlipper) scenes.findViewById(R.id.ViewFlipper01)).getDisplayedChild());
		View page = ((ViewFlipper) scenes.findViewById(R.id.ViewFlipper01)).getCurrentView();
		assertEquals("Scene 9 Scene 10", ((TextView) page.findViewById(R.id.scenename1)).getText() + " "
				+ ((TextView) page.findViewById(R.id.scenename2)).getText());

		View dots = scenes.findViewById(R.id.pageview1);
		Bitmap drawn = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
		dots.draw(new Canvas(drawn));
		// The dots are spaced one view height apart and centred. With width 100 and height 20,
		// first = (100 - 20) / 2 = 40, the second dot is read at 60, and both are read on the
		// middle row y = 10.
		int y = dots.getHeight() / 2, step = dots.getHeight(), first = (dots.getWidth() - step) / 2;
		// The page left behind is drawn gray and the page now shown is drawn white.
		assertEquals(Color.GRAY, drawn.getPixel(first, y));
		assertEquals(Color.WHITE, drawn.getPixel(first + step, y));
	}
}
