/*
 * Hosts the two tabs of the main screen and drives two update flows, one for the app itself and
 * one for bulb firmware. A NET_GETVER message makes the handler queue a firmware query and an
 * app-version query on config.netThread, and the replies come back to the handler as URL_GETVER
 * and URL_UPGRADE. A firmware reply fills config.new_ver, new_checksum and new_url, then offers
 * the upgrade for the first connected bulb that qualifies. After each success or failure report,
 * UpdateOther is posted to move on to the next qualifying bulb. The flows share state through
 * config: the light list, updateID of the bulb being upgraded, and this activity's handler in
 * frameHandler.
 */
package com.elnonia.delite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class frameActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener{
	TabHost tabHost = null;
	/**
	 * Installed app version code; getnewversion stores it so that AnalyVersion can compare the
	 * server's versioncode against it.
	 */
	private int inver = 0;		
	/**
	 * Progress dialog shared by both firmware paths. It is built once in onCreate, and the
	 * runnables and handler cases that use it depend on onCreate having run first.
	 */
	private Dialog showdialog;
	private TextView progrtext;
	private TextView textname;
	/**
	 * Download address of the new app package. AnalyVersion sets it from the server reply and
	 * downLoadApk reads it; it stays empty until a reply has been parsed.
	 */
	private String newurl = "";
	
	
	/**
	 * Timeout for a firmware upgrade, posted 210 s after a user-confirmed upgrade and 250 s after
	 * an automatic one. BLE_UPGRADE_COMPLETED with arg1 2 or 3 removes it; if it runs instead, the
	 * upgrade is reported as failed.
	 */
	Runnable waitruntime = new Runnable(){
        public void run() {
        	showdialog.dismiss();
    		CharSequence text = config.lights.get(config.updateID).name + " " + getString(R.string.upgrade) + " " + getString(R.string.failed); // 显示内容
    		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
    		toast.setDuration(1000);
            toast.show();
        }
	};
	
	/**
	 * Chooses the next bulb to upgrade automatically: the first connected bulb, in list order,
	 * that passes the version test. It starts one upgrade and then breaks out of the loop, so
	 * bulbs are upgraded one at a time.
	 */
	Runnable UpdateOther = new Runnable(){
        public void run() {
        	for(int i =0;i<config.lights.size();i++)
    		{
    			if(config.lights.get(i).mConnectionState == config.CONNECTED)
    			{
    	    		// Versions are compared as floats. With new_ver "3.25", a bulb at "3.20"
    	    		// qualifies, one at "3.25" does not, and one at "3.17" or lower fails the
    	    		// second test. A version string that is not a number throws
    	    		// NumberFormatException.
    	    		if((Float.parseFloat(config.new_ver)>Float.parseFloat(config.lights.get(i).ver))&&(Float.parseFloat(config.lights.get(i).ver)>3.17f))
    	    		{
    	    			config.updateID = i;  
    	        		System.out.printf("upgrade other...........name=%s\n", config.lights.get(config.updateID).name);
    	        		showdialog.setTitle(getString(R.string.upgrade) + " " + config.lights.get(config.updateID).name);
    	        		textname.setText( getString(R.string.upmsg));
    	    			progrtext.setText("0%");
    	        		showdialog.show();
    	        		// Other connected bulbs are dropped before the upgrade message is sent,
    	        		// which leaves the chosen bulb as the only connected one.
    	        		disconnectOther();
    	    			config.SendMsg(mHandler, config.BLE_DIR_UPGRADE, null);
    	        		mHandler.postDelayed(waitruntime,250000);
    	    			break;
    	    		}
    			}
    		}
        }
	};
    
    /**
     * Runs on the main thread and receives both network replies and BLE upgrade events, so every
     * UI change in the update flows happens here.
     */
    public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case config.NET_GETVER:
				// Uses the serial number of the bulb at config.updateID for the firmware query,
				// then queues the app-version query; the two replies arrive later as separate
				// messages.
				GetServerBulbVer(config.lights.get(config.updateID).sn);
				checkVersion();
				break;
			case config.URL_UPGRADE:
				String version = msg.getData().getString("response");
	            AnalyVersion(version);
				break;
			case config.URL_GETVER:
				String info = msg.getData().getString("response");
				AnalyBulbVer(info);
				break;
			case config.BLE_UPGRADE_COMPLETED:
				// Only arg1 2 (success) and 3 (failure) end an upgrade. Any other value leaves the
				// dialog and the timeout in place.
				if((msg.arg1 == 2)||(msg.arg1 == 3))
				{
					// The timeout is cancelled first, so waitruntime cannot show a second, failed
					// message after this report.
					mHandler.removeCallbacks(waitruntime);
					String showTex= "";
					System.out.printf("arg1=%d\n",msg.arg1);
					if((msg.arg1 == 2))
					{
				   		showTex = config.lights.get(config.updateID).name + " "+ getString(R.string.upgrade) + " "+ getString(R.string.successful);
				   		// On success the bulb's ver becomes new_ver, so the next UpdateOther pass
				   		// skips it. After a failure its ver is unchanged, and the same bulb can be
				   		// picked again.
				   		config.lights.get(config.updateID).istime = false;	
				   		config.lights.get(config.updateID).ver = config.new_ver;
					}
					else if(msg.arg1 == 3)
					{
						showTex = config.lights.get(config.updateID).name + " "+ getString(R.string.upgrade) + " "+ getString(R.string.failed);
					}
					else
					{
						showTex = config.lights.get(config.updateID).name + " "+ getString(R.string.upgrade) + " "+ getString(R.string.completed);
					}

					Toast toast = Toast.makeText(getApplicationContext(), showTex, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
					showdialog.dismiss();

					// 20 s later, UpdateOther looks for the next connected bulb that still needs
					// the firmware.
					mHandler.postDelayed(UpdateOther,20000);//upgrade other bulb
					
				}
				break;
			case config.BLE_UPGRADE_PROGRESS:
				// arg1 carries the percentage; for example, 42 shows "42%".
				progrtext.setText(msg.arg1+"%");
				break;
			case config.BLE_CHECKSUM_ERROR:
				// A checksum error closes the dialog but leaves waitruntime posted, so the failure
				// toast still appears when the timeout runs out.
				showdialog.dismiss();
				break;
			case config.DOWN_ERROR:
				// DOWN_ERROR comes from the download thread in downLoadApk; the toast is shown
				// here so that it runs on the main thread.
				Toast.makeText(getApplicationContext(), getString(R.string.upgrade) + " " + getString(R.string.failed),
						Toast.LENGTH_LONG).show();
				break;
			}
		}		
	};
	
    @Override
    protected void onPause() {
    	// Removing both runnables on pause means no automatic upgrade starts and no timeout toast
    	// appears while the activity is in the background.
    	mHandler.removeCallbacks(waitruntime);
    	mHandler.removeCallbacks(UpdateOther);
    	super.onPause();
    }
	
    @SuppressWarnings("deprecation")
	private void disconnectOther(){
		for(int i =0;i<config.lights.size();i++)
		{
			if(config.lights.get(i).mConnectionState == config.CONNECTED && i != config.updateID)
			{				
				config.lights.get(i).mBluetoothGatt.disconnect();
				config.lights.get(i).mConnectionState = BluetoothProfile.STATE_DISCONNECTED;					
			}
		}				
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    if (isChecked) {
	        switch (buttonView.getId()) {
	            case R.id.radio_button0:
	        		tabHost.setCurrentTabByTag("1");	
	                break;
	            case R.id.radio_button1:
	        		tabHost.setCurrentTabByTag("2");	
	                break;
	            default:
	                break;
	        }
	    }
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabmain);  

        ((RadioButton) findViewById(R.id.radio_button0)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.radio_button1)).setOnCheckedChangeListener(this);
        // The tabs must exist before radio_button0 is checked, because checking it fires
        // onCheckedChanged, which selects tab "1".
        initTabHost();
        ((RadioButton) findViewById(R.id.radio_button0)).setChecked(true);

        showdialog = new Dialog(this);
        showdialog.setContentView(R.layout.dialog_progress);
        progrtext = (TextView) showdialog.findViewById(R.id.progrtext);
        textname = (TextView) showdialog.findViewById(R.id.textname);
        // Publishing the handler through config lets other components send NET_GETVER and BLE
        // upgrade events to this activity.
        config.frameHandler = mHandler; 
    }
    
	
	
	public void initTabHost(){
		tabHost = getTabHost();
		
		tabHost.addTab(buildTabSpec("1", R.string.bulb, R.drawable.bulbs, new Intent(this,lightActivity.class)));
		tabHost.addTab(buildTabSpec("2", R.string.scenes, R.drawable.scenes, new Intent(this,sceneActivity.class)));
	}
	
	
	private TabHost.TabSpec	buildTabSpec(String tag,int resLabel,int resIcon,final Intent content){
		return tabHost.newTabSpec(tag)
					  .setIndicator(getString(resLabel),getResources().getDrawable(resIcon))
					  .setContent(content);
	}
	    
	public void checkVersion(){
		getnewversion();
	}
	
	private void UpgradeFirmwareVer(){

		for(int i =0;i<config.lights.size();i++)
		{
    		System.out.printf("newver=%f  ver=%f\n",Float.parseFloat(config.new_ver),Float.parseFloat(config.lights.get(i).ver));
			if(config.lights.get(i).mConnectionState == config.CONNECTED)
			{
				if((Float.parseFloat(config.new_ver)>Float.parseFloat(config.lights.get(i).ver))&&(Float.parseFloat(config.lights.get(i).ver)>3.17f))
				{	
					// The index is copied into a final local so the confirm listener can capture
					// it. config.updateID is set only when the user taps OK.
					final int curP = i;
					new AlertDialog.Builder(this)
					.setMessage(getString(R.string.upgrademsg))
					.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {//取消
							dialog.dismiss();
						}
					}).setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						config.updateID = curP;
						// Unlike UpdateOther, this path sends BLE_START_UPGRADE, shows the
						// download text and allows 210 s before waitruntime reports failure.
						config.SendMsg(mHandler, config.BLE_START_UPGRADE, null);
						showdialog.setTitle(getString(R.string.upgrade) + " " + config.lights.get(config.updateID).name);
						textname.setText(getString(R.string.upmsg));
						progrtext.setText( getString(R.string.download));
						showdialog.show();
						disconnectOther();
		        		mHandler.postDelayed(waitruntime,210000);
					}
					}).show();
						break;
				}
			}
		}
	}
	//app
	protected void downLoadApk() {
			// Downloads the new app on a worker thread while pd shows the bytes received. The
			// package is installed only if its signers match the installed app's; otherwise the
			// file is deleted. Any exception dismisses pd and posts DOWN_ERROR to mHandler.
			final ProgressDialog pd;    //弹出对话框
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(this.getString(R.string.download));
			pd.show();
			new Thread(){
			@Override
			public void run() {
			try {
				File file = getFileFromServer(newurl, pd);
				sleep(3000);
				if (hasSameSignature(file)) {
					installApk(file);
				} else if (file != null) {
					file.delete();
				}
				pd.dismiss(); //结束掉进度条对话框
			} catch (Exception e) {
				
				Message msg  = new Message();
				msg.what = config.DOWN_ERROR;
				e.printStackTrace();
				pd.dismiss();
				mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Compares signer sets rather than arrays, so order does not matter: {A,B} against {B,A}
	 * matches, while {A} against {A,B} does not. A null file, an unreadable archive or an empty
	 * signature list on either side returns false.
	 */
	private boolean hasSameSignature(File file) {
		if (file == null)
			return false;
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0)
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0)
				return false;
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Passes the downloaded file to the system installer through a VIEW intent with the
	 * package-archive MIME type and a file URI.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Asks for confirmation before calling downLoadApk; the cancel button only closes the dialog.
	 */
	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle(this.getString(R.string.upgrade));
		builer.setMessage("upgrade");
		builer.setPositiveButton(this.getString(R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk();
			}
		});
		builer.setNegativeButton(this.getString(R.string.cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}
	/**
	 * Streams the URL into updata.apk at the external storage root, overwriting any earlier copy,
	 * and returns that file. If external storage is not mounted, it returns null without opening a
	 * connection. The progress maximum is the Content-Length, which is -1 when the server sends
	 * none.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {


		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		   // 设置超时间为5秒
			conn.setConnectTimeout(5 * 1000);
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(), "updata.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			// A 10 KB buffer is used, and total is the running byte count; after three full reads,
			// pd shows 30720.
			byte[] buffer = new byte[1024*10];
			int len;
			int total = 0;
			try {
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					pd.setProgress(total);
				}
			} finally {
				fos.close();
				bis.close();
				is.close();
			}
			return file;
		}else{
			return null;
		}
	}
	
    /**
     * Returns this app's versionCode, or 0 if the package lookup fails; in that case any server
     * versioncode above 0 counts as newer.
     */
    public static int getVersionCode(Context context){
            int versionCode = 0;
            try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
            return versionCode;
	}

	
	/**
	 * Queues the app-version request on config.netThread, with msg.obj naming mHandler as the
	 * reply target; the reply returns as URL_UPGRADE. The JSON query with package and versioncode
	 * is URL-encoded and sent as ?json=…, and inver is set here for AnalyVersion.
	 */
	private void getnewversion(){

		Message msg = new Message();
		Bundle b = new Bundle();
		msg.obj = mHandler;
		msg.what = config.URL_UPGRADE;
		inver=getVersionCode(getApplicationContext());

        String params = String.format("{\"package\":\"com.revogi.delite\",\"versioncode\":%d}",inver);
        params=URLEncoder.encode(params);
        params = String.format("?json=%s",params );
        
		b.putString("msg", params);
		b.putString("url", "http://www.appvendor.example/app");
		msg.setData(b);
		config.netThread.getHandler().sendMessage(msg);
	}

	
	/**
	 * A reply of exactly "null" is ignored. On a JSON error newversion stays 0, so no dialog
	 * appears. Otherwise the user is asked to download only when the server's versioncode exceeds
	 * inver.
	 */
	private void AnalyVersion(String info){
		if(info.equals("null"))
			return;
		
	        int newversion = 0;
	        try {        	
	        	JSONObject jsonObject = new JSONObject(info);
	        	newversion = jsonObject.getInt("versioncode");
	        	newurl = jsonObject.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
	        
			if (newversion > inver) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setTitle(this.getString(R.string.upgrade)).setMessage(this.getString(R.string.newappmsg)).setPositiveButton(getString(R.string.upgrade), new android.content.DialogInterface.OnClickListener() {
	        					@Override
	        					public void onClick(DialogInterface dialog, int which) {
	        						downLoadApk();
	        					}
	        				}).setNegativeButton(this.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
	        					@Override
	        					public void onClick(DialogInterface dialog, int which) {
	        						dialog.dismiss();
	        					}
	        			 	});
	        		AlertDialog adialog = builder.create();
	        		adialog.show();
	   	}
	}

	
	/**
	 * Requests firmware info for one serial number as ?SN=<sn> on the network thread; the reply
	 * returns to mHandler as URL_GETVER.
	 */
	private void GetServerBulbVer(String info){
		Message msg = new Message();
		Bundle b = new Bundle();
		msg.obj = mHandler;
		msg.what = config.URL_GETVER;
		info = String.format("?SN=%s", info);
		b.putString("msg", info);
		b.putString("url", "http://upgrade.firmware.example");
		msg.setData(b);
		config.netThread.getHandler().sendMessage(msg);
	}
	
	/**
	 * Only the first array element is used, and an empty array leaves config untouched. version,
	 * checksum and download_url are stored before UpgradeFirmwareVer reads new_ver. A missing key
	 * throws JSONException and skips the upgrade offer, but fields already read stay set.
	 */
	private void AnalyBulbVer(String info){
        //解析结果
        try {        	
        	JSONArray jsonArray = new JSONArray(info);
        	if(jsonArray.length()<=0)
        		return;

        	JSONObject jsonObject = jsonArray.getJSONObject(0);
        	config.new_ver = jsonObject.getString("version");
        	config.new_checksum = jsonObject.getInt("checksum");

        	config.new_url = jsonObject.getString("download_url");

        	UpgradeFirmwareVer();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
        
	}
	
    @Override
    protected void onDestroy() {
    	mHandler.removeCallbacks(UpdateOther);   	
    	mHandler.removeCallbacks(waitruntime);		
    	super.onDestroy();
    }
}
