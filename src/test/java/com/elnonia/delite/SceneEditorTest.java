package com.elnonia.delite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Bulb;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneEditorTest {
	private final Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
	private final Bulb hall = new Bulb("BLINGLED", "C4:BE:84:00:00:02", 3, 18);
	private final Phone phone = new Phone();

	private colorscene addScene(Bulb... bulbs) {
		phone.start(bulbs);
		phone.run(1000);
		((sceneActivity) phone.scenes).OnAdd(null);
		return phone.next();
	}

	/** Ticks the bulbs listed at these places besides the first one, ticked already. */
	private void chooseBulbs(colorscene editor, int... items) {
		editor.OnBulb(null);
		for (int item : items)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(1100);
	}

	/** Picks a picture from the gallery; its crop gives a picture of one colour, or none when color is null. */
	private void galleryPicture(colorscene editor, Integer color) throws IOException {
		editor.OnSelectPhoto(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.run(50);
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		if (color != null)
			picture(color, new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "b.jpg")));
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
				color != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}

	private void name(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(50);
	}

	@Test
	public void bulbsChosenColouredFromAPictureAndSavedAsANamedScene() throws IOException, JSONException {
		colorscene editor = addScene(desk, hall);
		chooseBulbs(editor, 1);
		assertEquals(2, config.SceneArray.size());

		// a picture from the gallery, cropped: all blue, under the markers too
		galleryPicture(editor, Color.BLUE);
		assertEquals(Color.BLUE, config.SceneArray.get(0).Color);

		// both markers stand at one place: dragging them picks the colour under them
		drag(editor, 200, 250);
		assertEquals(Color.BLUE, desk.color);
		assertEquals(Color.BLUE, hall.color);
		// another picture, its crop cancelled: the scene keeps the first
		galleryPicture(editor, null);

		editor.OnBtn(null);
		name("Evening");
		assertTrue(editor.isFinishing());
		Cursor row = SceneTest.db().rawQuery("SELECT name, pic, rule FROM scene", null);
		assertTrue(row.moveToFirst());
		assertEquals("Evening", row.getString(0));
		assertTrue(new File(row.getString(1)).isFile());
		JSONArray rule = new JSONArray(row.getString(2));
		assertEquals(2, rule.length());
		assertEquals("C4:BE:84:00:00:02", rule.getJSONObject(1).getString("addr"));
		assertEquals(Color.BLUE, rule.getJSONObject(1).getInt("color"));
		assertEquals(250, rule.getJSONObject(0).getInt("x"));
		phone.run(50);
		assertEquals("Evening", ((TextView) phone.scenes.findViewById(R.id.scenename2)).getText().toString());

		// the next new scene has the first bulb alone: a drag beside its marker takes it along
		((sceneActivity) phone.scenes).OnAdd(null);
		drag(phone.next(), 300, 330);
		assertEquals(330, config.SceneArray.get(0).x);
	}

	/** Writes a picture of one colour, as large as the scene's, to out and closes it. */
	private static void picture(int color, OutputStream out) throws IOException {
		Bitmap picture = Bitmap.createBitmap(config.clr_width, config.clr_height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		try (out) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void touch(View scene, int action, int x, int y) {
		scene.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Presses the picture at from and drags to the point to, both on its diagonal, in fewer moves than the bulbs are sent on. */
	private void drag(Activity editor, int from, int to) {
		View scene = editor.findViewById(R.id.imgscene);
		touch(scene, MotionEvent.ACTION_DOWN, from, from);
		touch(scene, MotionEvent.ACTION_MOVE, to, to);
		touch(scene, MotionEvent.ACTION_MOVE, to, to);
		touch(scene, MotionEvent.ACTION_UP, to, to);
		phone.run(200);
	}

	@Test
	public void aDoubleTapNearTheTopSpreadsTheBulbsNoHigherThanThePicture() throws IOException {
		colorscene editor = addScene(desk, hall, new Bulb("DELIGHT", "C4:BE:84:00:00:03", 3, 18));
		chooseBulbs(editor, 1, 2);
		View scene = editor.findViewById(R.id.imgscene);
		touch(scene, MotionEvent.ACTION_DOWN, 200, 200);
		touch(scene, MotionEvent.ACTION_MOVE, config.lysize / 2, 64);
		touch(scene, MotionEvent.ACTION_UP, config.lysize / 2, 64);
		touch(scene, MotionEvent.ACTION_DOWN, config.lysize / 2, 64);
		assertEquals(64 - 45, config.SceneArray.get(1).y);
		assertEquals(0, config.SceneArray.get(2).y);
		// the colours are read again under each marker
		galleryPicture(editor, Color.BLUE);
	}

	/** The editor, opened from the Scenes tab's menu on a stored scene named Evening with this rule. */
	private colorscene editScene(String rule, Bulb... bulbs) {
		phone.start(bulbs);
		phone.run(1000);
		SceneTest.addScene("Evening", rule);
		config.curScene = 0;
		Activity scenes = phone.launch(new Intent(RuntimeEnvironment.getApplication(), sceneActivity.class));
		scenes.findViewById(R.id.sceneimg2).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return phone.next();
	}

	@Test
	public void editingReadsTheScenesJsonBackAndSavesOverIt() throws IOException, JSONException {
		colorscene editor = editScene("[{\"name\":\"DELIGHT\",\"addr\":\"C4:BE:84:00:00:01\",\"color\":-16711936,\"br\":150,\"x\":120,\"y\":130}]",
				desk, hall);
		assertEquals(1, config.SceneArray.size());
		assertEquals(Color.GREEN, config.SceneArray.get(0).Color);
		assertEquals(130, config.SceneArray.get(0).y);
		// with no picture of its own the scene shows the whole built-in disc
		View scene = editor.findViewById(R.id.imgscene);
		Bitmap drawn = Bitmap.createBitmap(scene.getWidth(), scene.getHeight(), Bitmap.Config.ARGB_8888);
		scene.draw(new Canvas(drawn));
		Bitmap disc = BitmapFactory.decodeResource(editor.getResources(), R.drawable.colordisc);
		assertEquals(disc.getPixel(disc.getWidth() / 2, disc.getHeight() / 2), drawn.getPixel(config.lysize / 2, config.lysize / 2));

		// a picture from the camera, written where the camera was told to, then cropped
		editor.OnSelectPhoto(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(50);
		Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		picture(Color.YELLOW, editor.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
		byte[] shot = Files.readAllBytes(Paths.get(crop.getData().getPath()));
		Files.write(Paths.get(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), shot);
		shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, null);

		// select the marker, then drag the brightness marker from br 150 to the top of the arc
		touch(scene, MotionEvent.ACTION_DOWN, 120, 130);
		touch(scene, MotionEvent.ACTION_UP, 120, 130);
		double angle = Math.toRadians(90 - (150 * 270 / 200 - 135));
		int x = config.Lay_Radius + (int) (config.Lay_Radius * Math.cos(angle)) + 5;
		int y = config.Lay_Radius - (int) (config.Lay_Radius * Math.sin(angle)) + 5;
		touch(scene, MotionEvent.ACTION_DOWN, x, y);
		touch(scene, MotionEvent.ACTION_MOVE, config.lysize / 2 - 1, 20);
		touch(scene, MotionEvent.ACTION_UP, config.lysize / 2 - 1, 20);
		phone.run(200);
		assertEquals(100, desk.brightness);

		editor.OnBtn(null);
		phone.run(50);
		assertEquals(1, DatabaseUtils.queryNumEntries(SceneTest.db(), "scene"));
		JSONArray rule = new JSONArray(DatabaseUtils.stringForQuery(SceneTest.db(), "SELECT rule FROM scene WHERE name = ?",
				new String[] { "Evening" }));
		assertEquals(100, rule.getJSONObject(0).getInt("br"));
		assertArrayEquals(shot, Files.readAllBytes(Paths.get(DatabaseUtils.stringForQuery(SceneTest.db(),
				"SELECT pic FROM scene WHERE name = ?", new String[] { "Evening" }))));
	}

	@Test
	public void aSceneSavedWithNoBulbOpensForEditingWithNone() {
		editScene("", desk);
		assertEquals(0, config.SceneArray.size());
	}

	@Test
	public void anEmptySceneNameIsRefused() {
		colorscene editor = addScene(desk, hall);
		editor.OnBtn(null);
		name("");
		assertEquals("The name is empty", ShadowToast.getTextOfLatestToast());
		assertEquals(0, DatabaseUtils.queryNumEntries(SceneTest.db(), "scene"));
	}

	@Test
	public void noSceneCanBeAddedBeforeABulbIsKnown() {
		phone.start();
		((sceneActivity) phone.scenes).OnAdd(null);
		assertEquals("No bulb found", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
