/*
 * Builds or edits a scene: a background picture plus a set of lights with colour, brightness and
 * position, held in the shared lists config.SceneArray and config.curPointBulb. onCreate fills
 * those lists either from a saved scene's JSON rule or with the first known light. The picture
 * comes from the gallery or the camera and goes through the system crop activity into b.jpg. It is
 * then copied into app storage, and that path becomes the scene's pic. OnBulb replaces the scene's
 * lights with a chosen subset, and OnSaveScene writes them back as JSON into config.SceneList and
 * through DBManager.
 */
package com.elnonia.delite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class colorscene extends Activity {
	private ZoomScene zoomScene;
	private Button nextbtn;
	private ListView lv;
	private String pathofpic = null;
	private String newPath = null;
	private boolean isedit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.clrscene);
		nextbtn = (Button) findViewById(R.id.nextbtn);
		zoomScene = (ZoomScene) findViewById(R.id.imgscene);
		zoomScene.bringToFront();
		isedit = getIntent().getBooleanExtra("EDIT", false);
		nextbtn.setText(this.getString(R.string.ok));
		// Both lists are shared, so they are cleared first to drop anything left from an earlier
		// scene.
		config.SceneArray.clear();
		config.curPointBulb.clear();
		if (isedit) {
			newPath = config.SceneList.get(config.curScene).pic;
			zoomScene.setbkground(newPath);
			// Parsed lights are new objects, so editing them leaves config.lights alone.
			AnalySceneRule(config.SceneList.get(config.curScene).rule);
			// A scene saved with no bulb has none to select.
			if (config.SceneArray.size() > 0) {
				config.curPointBulb.add(0);
				zoomScene.SetAngle(config.SceneArray.get(0).br);
			}
		} else {
			// A new scene starts with the first light itself, not a copy, so changes to it show on
			// config.lights too. With no lights the scene starts empty.
			if (config.lights.size() > 0) {
				config.SceneArray.add(config.lights.get(0));
				config.curPointBulb.add(0);
				zoomScene.SetAngle(config.lights.get(0).br);
			}
		}
	}

	/*
	 * [ {"name":"Panel1","addr":"200","br":4000,"color":120, "x":140,"y":100},
	 * { "name":"Panel2","addr":"201","br":4000,"color":120, "x":200,"y":100}]
	 */
	private void AnalySceneRule(String json) {
		try {
			// Keys must match those written by OnSaveScene. A malformed rule or a missing key ends
			// the loop, and the lights parsed before it stay in SceneArray.
			JSONArray jsonArray = new JSONArray(json);
			for (int j = 0; j < jsonArray.length(); j++) {
				config.light light = new config.light();
				JSONObject j2 = jsonArray.getJSONObject(j);
				light.name = j2.getString("name");
				light.address = j2.getString("addr");
				light.Color = j2.getInt("color");
				light.br = j2.getInt("br");
				light.x = j2.getInt("x");
				light.y = j2.getInt("y");
				config.SceneArray.add(light);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 裁剪图片方法实现
	 */
	public void startPhotoZoom(Uri uri) {

		// Sends the picture to the crop activity: a 1:1 frame scaled to clr_width by clr_height.
		// The crop is written to b.jpg on external storage rather than returned in the intent, and
		// the result comes back as request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		System.out.printf("crop w=%d h=%d\n", config.clr_width,
				config.clr_height);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("scale", true);
		intent.putExtra("outputX", config.clr_width);
		intent.putExtra("outputY", config.clr_height);
		intent.putExtra("return-data", false);
		File f = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/b.jpg");
		// Removes any b.jpg left from an earlier crop before the new one is written.
		if (f.exists()) {
			f.delete();
		}
		// Kept in a field because onActivityResult reads it when copying the cropped file.
		pathofpic = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/b.jpg";
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(pathofpic)));

		startActivityForResult(intent, 3);
		
	}
	/**
	 * Copies in 1444-byte chunks, and a missing source copies nothing. Any error is printed and
	 * the method returns normally either way.
	 */
	public void copyFile(String oldPathName, String newPathname){
	    try {
	          File oldFile = new File(oldPathName);
	          File file = new File(newPathname);
	          if (oldFile.exists()) { 
	             InputStream inStream = new FileInputStream(oldFile); 
	             FileOutputStream fs = new FileOutputStream(file);
	             byte[] buffer=new byte[1444];
	             int length;
	             while ( (length = inStream.read(buffer)) != -1) {
	                 fs.write(buffer, 0, length);
	              }
	              inStream.close();
	              fs.close();
	          }
	     }
	     catch (Exception e) {
	            System.out.println("copy file error");
	            e.printStackTrace();
	     }
	}

	/**
	 * Picture source dialog: the negative button picks from the gallery (request 1). The positive
	 * one shoots with the camera into a.jpg on external storage (request 2).
	 */
	public void OnSelectPhoto(View v) {
		new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.selectpic))
				.setNegativeButton(this.getString(R.string.local),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										Intent.ACTION_PICK, null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								startActivityForResult(intent, 1);
							}
						})
				.setPositiveButton(this.getString(R.string.camera),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(Environment
												.getExternalStorageDirectory(),
												"a.jpg")));
								startActivityForResult(intent, 2);
							}
						}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 is a gallery pick, 2 is a camera shot to a.jpg, 3 is a finished crop.
		// Codes 1 and 2 both go on to cropping once a picture is there.
		switch (requestCode) {
		case 0:
			break;
		case 1:
			// Cropping starts from the URI the gallery returned; with no data nothing happens.
			if (data != null)
				startPhotoZoom(data.getData());
			break;
		case 2:
			// A cancelled shot or crop changes nothing.
			if (resultCode != RESULT_OK)
				break;
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/a.jpg");
			startPhotoZoom(Uri.fromFile(temp));
			break;
		case 3:
			if (resultCode != RESULT_OK)
				break;
			// The cropped file is copied to app storage under a random number from 0 to 999999.
			// That path becomes the scene's picture when it is saved.
			newPath = String.format("%s/%d.jpg", getApplicationContext()
					.getFilesDir().getAbsolutePath(), (int) (Math.random()*1000000));
			copyFile(pathofpic, newPath);
			zoomScene.setbkground(newPath);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void OnDiscBack(View v) {
		finish();
	}

	/**
	 * Sets the current bulb in config.lights to white. An entry of SceneArray changes only if it
	 * is that same object.
	 */
	public void OnWhite(View v) {
		config.lights.get(config.curBulb).Color = Color.rgb(255, 255, 255);
		config.SendMsg(mHandler, config.BLE_BTN_BR,null);

	}

	public void OnBtn(View v) {

		// Flag set before saving; this button is the path into OnSaveScene here.
		config.isModify = true;

		OnSaveScene();

	}

	private void OnSaveScene() {
		config.scenestruct ss = new config.scenestruct();
		String jsonRuleString = "", rule = "";
		// Each light is written with a leading comma, and quote escapes name and address. Two
		// lights give ",{...},{...}"; the first comma is cut and the result wrapped as
		// "[{...},{...}]". With no lights jsonRuleString stays empty rather than "[]".
		for (int j = 0; j < config.SceneArray.size(); j++) {
			rule = rule
					+ String.format(
							",{\"name\":%s,\"addr\":%s,\"color\":%d,"
									+ "\"br\":%d,\"x\":%d,\"y\":%d}",

							JSONObject.quote(config.SceneArray.get(j).name),
							JSONObject.quote(config.SceneArray.get(j).address),
							config.SceneArray.get(j).Color,
							config.SceneArray.get(j).br,
							config.SceneArray.get(j).x,
							config.SceneArray.get(j).y);
		}
		if (rule.length() > 0) {
			rule = rule.substring(1);
			jsonRuleString = "[" + rule + "]";
		}
		

		ss.pic = newPath;
		ss.rule = jsonRuleString;
		// Editing keeps the scene's name and id and replaces its entry in place. SaveSceneToDB
		// gets 1 here and 0 for a new scene.
		if (isedit) {
			ss.name = config.SceneList.get(config.curScene).name;
			ss.id=config.SceneList.get(config.curScene).id;
			config.SceneList.set(config.curScene, ss);
			
			DBManager.SaveSceneToDB(config.curScene,1);
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(this.getString(R.string.scenename))
					.setIcon(android.R.drawable.ic_dialog_info);
			// A new scene needs a name first. Only a non-empty name adds it to SceneList, saves it
			// under its new last index and closes the screen.
			final MyEditText myEditText = new MyEditText(this);
			final config.scenestruct newss = ss;
			builder.setView(myEditText)
					.setPositiveButton(
							getResources().getString(R.string.ok),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The dialog closes before the name check, so after an empty
									// name the user has to press the save button again.
									dialog.dismiss();
									newss.name = myEditText.getText()
											.toString();
									if (!newss.name.equals("")) {

										config.SceneList.add(newss);
										DBManager.SaveSceneToDB(config.SceneList.size()-1,0);
										finish();

									} else {
										Toast toast = Toast
												.makeText(
														getApplicationContext(),
														colorscene.this
																.getString(R.string.nameisempty),
														Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER, 0, 100);
										toast.setDuration(2000);
										toast.show();
									}

								}
							}).setNegativeButton(this.getString(R.string.cancel), null).show();
			
		}
	}

	/**
	 * Matches addresses ignoring case, so the dialog can tick the lights already in the scene.
	 */
	private boolean isExist(String addr) {
		boolean isexist = false;
		for (int i = 0; i < config.SceneArray.size(); i++) {
			if (addr.equalsIgnoreCase(config.SceneArray.get(i).address)) {
				isexist = true;
				break;
			}
		}
		return isexist;
	}

	/**
	 * Multi-choice dialog over every known light. The dialog writes each tick into selected, so
	 * the empty click listener is enough and OK reads the final choice from that array.
	 */
	public void OnBulb(View v) {
		String items[] = new String[config.lights.size()];
		final boolean selected[] = new boolean[config.lights.size()];
		for (int j = 0; j < items.length; j++) {
			items[j] = config.lights.get(j).name;
			selected[j] = isExist(config.lights.get(j).address);
		}

		android.app.AlertDialog al = new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.bulb))
				.setMultiChoiceItems(items, selected,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {

							}
						})
				.setPositiveButton(this.getString(R.string.ok),
						new DialogInterface.OnClickListener() {@Override
						public void onClick(DialogInterface dialog,
								int which) {
						// OK rebuilds the scene from the chosen config.lights objects themselves,
						// dropping any positions parsed from a saved rule. It numbers curPointBulb
						// 0, 1, 2 and so on in step with SceneArray.
						config.SceneArray.clear();
						config.curPointBulb.clear();
						int cnt = 0;
						for (int index = 0; index < selected.length; index++) {
							if (selected[index]) {
								config.SceneArray
										.add(config.lights.get(index));

								config.curPointBulb.add(cnt++);

							}
						}
						dialog.dismiss();
						// ZoomScene is redrawn a second later through message 1001 on mHandler.
						mHandler.sendEmptyMessageDelayed(1001, 1000);
					}

						}).setNegativeButton(this.getString(R.string.cancel), null)
				.create();
		lv = al.getListView();
		al.show();
	}

	/**
	 * Only message 1001 is acted on, and it redraws the scene with drawLayout(null); other message
	 * codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1001) {
				zoomScene.drawLayout(null);
			}
		}
	};

}
