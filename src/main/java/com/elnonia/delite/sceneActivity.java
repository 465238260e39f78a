/*
 * Shows scene buttons in pages of nine slots held by a ViewFlipper, with slot 0 of the first page
 * fixed to the lighting entry. The scenes themselves are loaded from the database table scene into
 * config.SceneList. A tap sends BLE_SCENE with the slot's global id, and a long press opens an
 * edit menu; deleting or renaming a scene writes through DBManager, updates config.SceneList, sets
 * config.isModify and rebuilds the pages. Pages change through horizontal swipes seen by a
 * GestureDetector on every touch, or through CMD_FLING messages posted to mHandler, which is
 * published in config.sceHandler. Both paths keep config.curpage in step with the flipper.
 */
package com.elnonia.delite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

public class sceneActivity extends Activity implements GestureDetector.OnGestureListener {
	/**
	 * Static and replaced on each onCreate; dispatchTouchEvent feeds every touch to it.
	 */
	public static GestureDetector detector;
	private pageview pv;
	private ViewFlipper flipper;
	private ImageView sceneimg1;

	private SQLiteDatabase database;
	private View.OnClickListener OnSceneClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The slot views' ids must be spaced three apart starting at sceneimg1, so the offset
			// divided by 3 is the slot on the page. The id is page * 9 + slot; for example, slot 2
			// on page 1 gives 11. Id 0 is the lighting slot, and any other id n maps to
			// config.SceneList index n - 1.
			int id = config.curpage * 9 + (v.getId() - R.id.sceneimg1) / 3;
			config.SendMsg(mHandler, config.BLE_SCENE, (byte) id);
		}
	};

	private View.OnLongClickListener OnLongSceneClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Uses the same id as a tap; ShowEdit ignores id 0.
			int id = config.curpage * 9 + (v.getId() - R.id.sceneimg1) / 3;
			ShowEdit(id);
			return true;
		}
	};

	/**
	 * CMD_FLING changes page, with "val" 2 meaning next and any other value meaning previous.
	 * CMD_EDIT opens the edit menu for "id".
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.CMD_FLING:
				fling(msg.getData().getByte("val"));
				break;
			case config.CMD_EDIT:
				ShowEdit(msg.getData().getByte("id"));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene);
		pv = (pageview) findViewById(R.id.pageview1);
		detector = new GestureDetector(this);

		flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);

		// Scenes must be loaded before UpdateScene lays them out.
		GetDataFromDB();
		config.sceHandler = mHandler;
		UpdateScene();
		pv.invalidate();
	}

	@Override
	protected void onResume() {
		// The pages are rebuilt only when something flagged a change, and then the flag is
		// cleared.
		if (config.isModify == true) {
			UpdateScene();
			config.isModify = false;
		}
		super.onResume();
	}

	/**
	 * Rebuilds every page from scratch. The first page always exists with the lighting entry, and
	 * each scene i goes to position m = i + 1, which is slot m % 9; when that slot is 0, a new
	 * page is inflated. For example, 8 scenes fill page 0, and the ninth (i = 8, m = 9) starts
	 * page 1 at slot 0. Only slots that get content are made visible.
	 */
	private void UpdateScene() {
		flipper.removeAllViews();
		View view = View.inflate(this, R.layout.scenelayout, null);
		flipper.addView(view);
		RelativeLayout sceneImg = (RelativeLayout) view
				.findViewById(R.id.spscenebtn1);
		ImageView img = (ImageView) view.findViewById(R.id.sceneimg1);
		img.setOnClickListener(OnSceneClick);
		img.setOnLongClickListener(OnLongSceneClick);
		TextView name = (TextView) view.findViewById(R.id.scenename1);
		sceneImg.setBackgroundResource(R.drawable.scene_light);
		name.setText(getString(R.string.lighting));
		sceneImg.setVisibility(View.VISIBLE);
		name.setVisibility(View.VISIBLE);
		// slot 0 of the first page is the fixed lighting entry, 9 slots per page
		int m = 1;
		for (int i = 0; i < config.SceneList.size(); i++) {
			int n = m % 9;
			if (n == 0) {
				view = View.inflate(this, R.layout.scenelayout, null);
				flipper.addView(view);

			}
			// Slot n's views are found by adding n * 3 to the first slot's ids, the same stride
			// that the click listeners divide by.
			sceneImg = (RelativeLayout) view.findViewById(R.id.spscenebtn1 + n
					* 3);

			name = (TextView) view.findViewById(R.id.scenename1 + n * 3);
			img = (ImageView) view.findViewById(R.id.sceneimg1 + n * 3);
			img.setOnClickListener(OnSceneClick);
			img.setOnLongClickListener(OnLongSceneClick);
			name.setText(config.SceneList.get(i).name);
			// A scene without a picture path gets the colordisc image; otherwise its picture is
			// loaded from the stored file path.
			if (config.SceneList.get(i).pic == null)
				sceneImg.setBackgroundResource(R.drawable.colordisc);
			else {
				sceneImg.setBackground(Drawable
						.createFromPath(config.SceneList.get(i).pic));
			}
			sceneImg.setVisibility(View.VISIBLE);
			name.setVisibility(View.VISIBLE);
			m++;

		}
		// The flipper was emptied and refilled, so the page counter restarts at the first page.
		config.curpage = 0;
		pv.invalidate();
	}

	private void GetDataFromDB() {
		// Cleared first so that reloading does not duplicate entries; every row of scene is read
		// in the order the query returns it.
		config.SceneList.clear();
		database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH
				+ "/" + DBManager.DB_NAME, null);
		Cursor cursor = database.rawQuery("SELECT * FROM scene", null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				config.scenestruct scene = new config.scenestruct();

				scene.id = cursor.getInt(cursor.getColumnIndex("id"));
				scene.name = cursor.getString(cursor.getColumnIndex("name"));
				scene.pic = cursor.getString(cursor.getColumnIndex("pic"));
				scene.rule = cursor.getString(cursor.getColumnIndex("rule"));
				config.SceneList.add(scene);

			} while (cursor.moveToNext());
		}
		cursor.close();
		database.close();
	}

	/**
	 * b == 2 moves to the next page and any other value to the previous one. Nothing happens with
	 * fewer than two pages or at either end, so config.curpage stays within 0 to childCount - 1.
	 */
	public void fling(int b) {
		if (flipper.getChildCount() < 2)
			return;
		if (b == 2) {
			if (config.curpage >= flipper.getChildCount() - 1)
				return;
			config.curpage++;
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_out));
			flipper.showNext();
		} else {
			if (config.curpage == 0)
				return;
			config.curpage--;
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_out));
			flipper.showPrevious();
		}
		pv.invalidate();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// A swipe needs more than 60 pixels of horizontal travel between the two events. Returning
		// false for short moves or at either end leaves the fling unclaimed.
		if (flipper.getChildCount() < 2)
			return false;
		// swipe left: go to the next page
		if (e1.getX() - e2.getX() > 60) {
			if (config.curpage >= flipper.getChildCount() - 1)
				return false;
			config.curpage++;
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_out));
			flipper.showNext();
			pv.invalidate();
			return true;
		}

		// swipe right: go to the previous page
		else if (e2.getX() - e1.getX() > 60) {
			if (config.curpage == 0)
				return false;
			config.curpage--;

			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_out));
			flipper.showPrevious();
			pv.invalidate();
			return true;
		}

		return false;
	}

	public void OnAllOn(View v) {

		// BLE_CTRLALL carries 1 here and 2 in OnAllOff.
		config.SendMsg(mHandler, config.BLE_CTRLALL, (byte) 1);

	}

	public void OnAllOff(View v) {
		config.SendMsg(mHandler, config.BLE_CTRLALL, (byte) 2);
	}

	public void OnAdd(View v) {
		// Adding a scene is refused with a toast while config.lights is empty.
		if (config.lights.size() == 0) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.nodevice), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 100);
			toast.setDuration(1000);
			toast.show();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, colorscene.class);
		intent.putExtra("EDIT", 1);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu both ask before quitting. Confirm sends CMD_FINISH to config.Mhandler
		// before finishing. Returning true blocks the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.quit)
					.setMessage(R.string.quitapp)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							})
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									config.Mhandler.sendEmptyMessage(config.CMD_FINISH);
									sceneActivity.this.finish();
								}
							}).show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector only watches, so the scene slots still get their taps and long presses.
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Renames config.SceneList[config.curScene], which ShowEdit sets before this runs, saves it
	 * with DBManager.SaveSceneToDB, flags the change and rebuilds the pages. The edit box is
	 * filled with the current name after the dialog is shown.
	 */
	private void SetName() {
		AlertDialog.Builder bu = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.rulename))
				.setIcon(android.R.drawable.ic_dialog_info);
		MyEditText editName = new MyEditText(this);
		bu.setView(editName)
				.setPositiveButton(
						getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								config.SceneList.get(config.curScene).name = editName
										.getText().toString();
								DBManager.SaveSceneToDB(config.curScene, 1);
								config.isModify = true;
								UpdateScene();
							}

						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						null).show();
		editName.setText(config.SceneList.get(config.curScene).name);
	}

	private void ShowEdit(final int id) {
		// Id 0 is the lighting slot, which has no menu. Any other id sets config.curScene to the
		// SceneList index id - 1; for example, id 11 gives 10.
		if (id == 0)
			return;
		config.curScene = id - 1;
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.edit))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setItems(new String[] {
						getResources().getString(R.string.edit_scene),
						getString(R.string.delete),
						getString(R.string.rename) },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (which == 0) {
									Intent intent1 = new Intent();
									intent1.setClass(sceneActivity.this,
											colorscene.class);
									intent1.putExtra("EDIT", true);
									sceneActivity.this.startActivity(intent1);

								} else if (which == 1) {
									// delete this scene
									DBManager.DeleteSceneFromDB(id - 1);

									config.SceneList.remove(id - 1);
									config.isModify = true;
									UpdateScene();
								} else {
									SetName();
								}
							}
						}).show();
	}
}
