/*
 * Shared state for the app, kept in static fields: layout sizes, the current bulb index,
 * connection state, message codes, per-screen handlers and the in-memory lists of bulbs, scenes
 * and rules. Screens read and write these fields directly, for example
 * config.lights.get(config.curBulb). SendMsg packs a command into a Message and posts it to
 * bleThread's handler, so bleThread must exist before commands are sent. WriteList saves part of
 * each light to sharedPreferences under "list", so sharedPreferences must be assigned before it is
 * called.
 */
package com.elnonia.delite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class config {
	public static int reslevel =0;
	public static boolean isModify = false;
	public static int curpage=0;
	/**
	 * Lay_Radius is computed once, when the class loads, from lysize's starting value: 680/2 =
	 * 340. Assigning lysize later does not change it, so the two must be updated together.
	 */
	public static int clr_width= 554,clr_height=554,RADIUS=116,lysize=680,SIZE=195,layX=0,layY=0,clrX=0,clrY=0,laySceneX=180,laySceneY=212,layScene=200, 
			ptX=40,ptY=70,ploc=50,point_width=82,point_height=80,Rot_Radius=277,Btn_Radius=114,Br_Radius=70,Lay_Radius=lysize/2;
	
	/**
	 * editActivity uses curBulb as an index into lights with no range check, so it must point at
	 * an existing entry while that screen is open.
	 */
	public static int scandev=0, curBulb=0 ,curRule=0,curScene=0;
	//bulb state 
	public final static int DISCONNECTED = 0;
	public final static int CONNECTING = 1;
	public final static int CONNECTED = 2;
	/**
	 * Starts at DISCONNECTED and uses the same three values as each light's mConnectionState.
	 */
	public static int BLE_STATE = DISCONNECTED;

	//-----viewpager id-------------------
	public final static int BTN_COLOR=1100;
	public final static int BTN_RULE=1101;
	public final static int BTN_TIMER=1102;
	public final static int BTN_EDIT=1103;
	public final static int BTN_POWER=1104;
	
	//---------service/ble/network msg---------
	public final static int NET_GETVER=1000;
	public final static int BLE_INIT=2000;
	public final static int BLE_SCAN_START=2001;
	public final static int BLE_SCAN_STOP=2002;
	public final static int BLE_SYNC=2003;
	public final static int BLE_GETRULE=2004;
	public final static int BLE_GETTIMER=2005;
	public final static int BLE_SETTIMER=2006;
	public final static int BLE_NFC=2007;
	public final static int BLE_SCENE=2008;
	public final static int BLE_CMG=2009;
	public final static int BLE_CTRLALL=2010;
	public final static int BLE_CTRL_RESET=2011;
	public final static int BLE_SETNAME=2012;
	public final static int BLE_BTN_BR=2013;
	public final static int BLE_BTN_SWITCH=2014;
	public final static int BLE_BTN_SCENE_BR=2015;
	public final static int BLE_CMD_SETRULE=2016;
	public final static int BLE_CMD_DANCE=2017;
	public final static int BLE_START_UPGRADE=2018;
	public final static int BLE_UPGRADE_PROGRESS=2019;
	public final static int BLE_UPGRADE_COMPLETED=2020;
	public final static int BLE_DIR_UPGRADE=2021;
	public final static int BLE_CHECKSUM_ERROR=2022;
	public final static int BLE_SENDPACKS=2100;
	
	public final static int RESPONSE_SETNAME=1300;
	public final static int DOWN_ERROR=1301;
	public final static int URL_UPGRADE=1302;
	public final static int URL_GETVER=1303;
	public final static int FW_UPGRADE=1304;
	
	//-------------------------
	public static DisplayMetrics dm = new DisplayMetrics();
	public final static boolean HAVE_INTERNET = true;
	public final static boolean DEBUG = true;
	
	//---------colorpick-----------
	public final static int CONFIG_RULE=1110;
	public final static int CONFIG_EDITRULE=1111;
	
	//------broadcast msg-------------
	public final static int STATE_UPDATE=1010;
	
	//--------edit function----------
	public final static int CMD_FLING=1007;
	public final static int CMD_EDIT=1008;
	public final static int CMD_FINISH=1009;
	
	
	public static SharedPreferences sharedPreferences;
	public static BluetoothAdapter mBluetoothAdapter; 
	public static LocalService.SimpleBinder scanBinder;
	public static BluetoothLeService mBluetoothLeService;
	//-----------------------
	public static class rulestruct
	{
		/**
		 * A new rule is enabled, has seven isday entries all 0, Color -1, br 0, and runs from 6:00
		 * to 12:00.
		 */
		int isEnable=1;
		int isday[] = new int[7];
		int Color=-1;
		int br=0;
		int start[]={6,0};		//时，分
		int end[]={12,0};		//时，分
	};
	
	//-----------------------
	public static class scenestruct
	{
		int id=0;
		String name="";
		String pic="";
		String rule="[{\"name\":\"SPEAK\",\"addr\":\"80010000\",\"color\":255,\"br\":200,\"x\":0,\"y\":0}]";
	};
	
	//---------ble----------------
	public final static int BLE_SEND_DATA=1016;
	public final static int BLE_SEND_STOP=1017;
	public final static int ACTION_GATT_CONNECTED=1010;
	public final static int ACTION_GATT_DISCONNECTED=1011;
	public final static int ACTION_GATT_SERVICES_DISCOVERED=1012;
	public final static int ACTION_DATA_AVAILABLE=1013;
	public final static int ACTION_DATA_NAME=1014;
	public final static int ACTION_DATA_VER=1015;
	
	
	
	/**
	 * Each stays null until its screen stores its own Handler here, as editActivity does with
	 * editHandler in onCreate.
	 */
	public static Handler Mhandler=null;		//mainactivity
	public static Handler ruleHandler=null;
	public static Handler timerHandler=null;
	public static Handler sceHandler=null;
	public static Handler editHandler=null;
	public static Handler setHandler=null;
	public static Handler lightHandler=null;
	public static Handler frameHandler=null;
	
	/**
	 * The Message carries the reply handler in obj, the code in what, and the payload under "val"
	 * in its Bundle. If bleThread is null the message is built and dropped without error. A
	 * literal null payload selects this overload, since null cannot be a primitive byte.
	 */
	public static void SendMsg(Handler mHandler,int opt,byte[] b)
	{
		//发送到传输线程
		Message msg=new Message();
		Bundle bundle=new Bundle();
		msg.obj=mHandler;
		msg.what=opt;
		bundle.putByteArray("val", b);
		msg.setData(bundle);
		if(bleThread!=null)
			bleThread.getHandler().sendMessage(msg);
	}
	
	/**
	 * Stores a single byte under "val", so it must be read back with getByte rather than
	 * getByteArray.
	 */
	public static void SendMsg(Handler mHandler,int opt,byte b)
	{
		//发送到传输线程
		Message msg=new Message();
		Bundle bundle=new Bundle();
		msg.obj=mHandler;
		msg.what=opt;
		bundle.putByte("val", b);
		msg.setData(bundle);
		if(bleThread!=null)
			bleThread.getHandler().sendMessage(msg);
	}
	
	

	
	/**
	 * Only a.length elements are compared: a longer b with a matching prefix gives true, an empty
	 * a gives true, and a shorter b throws ArrayIndexOutOfBoundsException unless a mismatch comes
	 * first.
	 */
	public static boolean compint(int[] a,int [] b)
	{
		for(int i=0;i<a.length;i++)
		{
			if(a[i]!=b[i])
				return false;
		}
		return true;
	}
	
	/**
	 * Rewrites the whole saved list from lights, storing only addr, name, cmg and style; ver, nfc,
	 * br and Color are not saved. An empty lights gives "[]", and commit() writes synchronously on
	 * the calling thread.
	 */
	public static void WriteList()
	{

		StringBuffer stringBuffer = new StringBuffer();
		SharedPreferences.Editor editor;
		String tempList = "[";
		for(int i = 0;i < lights.size();i++){
			// Each entry is written with a leading comma, and the first one is stripped below. For
			// two lights, ",{A},{B}" becomes "[{A},{B}]".
			// The name is quoted by JSONObject.quote, so quotes and backslashes in it stay valid JSON.
			stringBuffer.append(String.format(",{\"addr\":\"%s\",\"name\":%s,\"cmg\":%d,\"style\":%d}"
					,lights.get(i).address,JSONObject.quote(lights.get(i).name),lights.get(i).cmg,lights.get(i).style));
		}
		if(lights.size() > 0){
			tempList += stringBuffer.substring(1);
		}
		tempList += "]";
		editor = sharedPreferences.edit();
		editor.putString("list", tempList);
		editor.commit();
	
	}
	
	public static danceMusic danceThread = null;
	public static boolean isdance=false;
	
	public static NetThread netThread=null;
	public static BleThread bleThread=null;
	public static byte newmodule=0;
	public static String new_ver="0.0",new_url="";
	public static int new_checksum=0;
	public static int updateID=0;
	public static String appver="1.02";

	
//---------device list--------
	public static ArrayList<light> lights =new ArrayList<light>();
	public static ArrayList<scenestruct> SceneList = new ArrayList<scenestruct>();
	public static ArrayList<light> SceneArray = new ArrayList<light>();
	public static ArrayList<Integer> curPointBulb = new ArrayList<Integer>() ;					//正在点动灯组
	public static ArrayList<rulestruct> rulelist = new ArrayList<rulestruct>();
	public static rulestruct newrule;
//------scan befor ble-------
	public static class light
	{
		String name="BLE";	//名称
		/**
		 * Kept as text; editActivity parses it with Float.parseFloat, so it must stay a plain
		 * decimal such as the default "0.00".
		 */
		String ver="0.00";		//版本
		String sn="";		//产品号
		int islink=0;		//0-不在线 1-已连接
		boolean isfind=false;
		int Color=0xffffff;		//最近一次设置色彩
		int style=0;		//0-sys	1-edit
		int nfc=0;
		int cmg=0;
		int br=200;
		int x=200,y=200;
		String address="";		//地址
		boolean isname=false;
		boolean istime=false;
		int mConnectionState = config.DISCONNECTED;
		TextView cflag;
		
		
		BluetoothGattCharacteristic mGattName=null,mGattWrite=null,mGattReadVer=null;
		BluetoothGatt mBluetoothGatt=null;
	};
	
	
	
}
