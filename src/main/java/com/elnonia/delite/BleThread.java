/*
 * Runs a looper thread that drives a set of Bluetooth LE lights held in config.lights. Other
 * threads send it messages through getHandler, and handleMessage turns most of them into framed
 * writes on a light's GATT characteristics or into parsing of bytes that come back. A sync pass
 * (SynState) visits the lights one after another, connecting each or stepping it through time,
 * name, version and status requests, and each reply triggers the next step. Notification bytes are
 * reassembled in one shared buffer and routed by command byte to UI handlers in config. Because
 * every handler step runs on this one thread, each Thread.sleep between writes delays all later
 * messages.
 */
package com.elnonia.delite;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each frame built in this class uses one layout: byte 0 is 0x0f, byte 1 is the frame length minus
 * 4, byte 2 is the command, the byte three from the end is (1 + sum of bytes 2 up to just before
 * it) & 0xff, and the last two bytes are 0xff. For example, GetStatus sends 9 bytes with byte 1 =
 * 5 and checksum 1 + 4 = 5 at index 6. The low byte of the sum is the same whether the bytes are
 * summed as signed or unsigned.
 */
public class BleThread extends  Thread {
	
	
	/**
	 * Volatile so that the handler created inside run is seen by other threads calling getHandler;
	 * until run builds it, getHandler returns null unless setHandler was called.
	 */
	private volatile Handler mHandler = null;
	private Looper mLooper;
	/**
	 * One field serves every light: displayGattServices overwrites it for the light being
	 * discovered, and AnalyDiscovered must use it right after that call for the same tag.
	 */
	private BluetoothGattCharacteristic mGattNotify = null;
	/**
	 * Reassembly state shared by all lights: procmd holds the bytes collected so far, lastpos
	 * counts them, and cmdlen is the expected total taken from byte 1 + 4; both counters at 0
	 * means no frame is in progress.
	 */
	private byte[] procmd = new byte[256];
	private int lastpos = 0;
	private int cmdlen = 0;
	/**
	 * Firmware text as chars; only the low byte of each char is sent to the light.
	 */
	private char[] updateData;
	/**
	 * Index of the light that SynState visits next; BLE_SYNC resets it to 0 to start a pass.
	 */
	private int opCurLight = 0;
	/**
	 * Counts completed sync passes so that every sixth pass can start a new scan.
	 */
	private int scanTimes = 0;
	
	/**
	 * Each run handles one light and then reposts itself 150 ms later for the next index, so a
	 * pass over n lights spans about 150 * (n - 1) ms.
	 */
	Runnable SynState = new Runnable() {
		public void run() {
			// Stops the chain when the pass has finished or the list is now shorter than the saved
			// index.
			if (opCurLight >= config.lights.size()) {
				return;
			}
			if(config.mBluetoothLeService == null)
			{
				System.out.println("mBluetoothLeService error");
				return;
			}
			// Lights not marked isfind get no traffic but still take part in the islink counting
			// below.
			if (config.lights.get(opCurLight).isfind) 
			{
				System.out.println("send syn ");
				
				// A disconnected light gets a connect request; in any other state except connected
				// nothing is sent this round.
				if (config.lights.get(opCurLight).mConnectionState == BluetoothProfile.STATE_DISCONNECTED) 
				{
					config.mBluetoothLeService.connect(opCurLight, config.lights.get(opCurLight).address);
				} 
				else if (config.lights.get(opCurLight).mConnectionState == BluetoothProfile.STATE_CONNECTED) 
				{
					// The steps run in a fixed order: time, then name, then version (while sn is
					// empty), and only then status polling; each flag is set when its reply
					// arrives.
					if(config.lights.get(opCurLight).istime == false)
					{
						SynTime(opCurLight);
					}
					else if(config.lights.get(opCurLight).isname == false)
					{
						SynName(opCurLight);
					}
					else if(config.lights.get(opCurLight).sn.equals(""))
					{
						SynVer(opCurLight);
					} else {
						GetStatus(opCurLight);
					}
				}
			}
			// islink counts visits without a reply; replies handled in AnalyAvailable,
			// AnalyDataName and displayGattServices reset it to 0. After four silent visits it
			// reaches 4, which is above 3, so the light is marked disconnected and its GATT is
			// closed, and the next pass calls connect again.
			config.lights.get(opCurLight).islink++;
			if(config.lights.get(opCurLight).islink > 3)
			{
				config.lights.get(opCurLight).islink = 0;
				config.lights.get(opCurLight).mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				if(config.lights.get(opCurLight).mBluetoothGatt != null)
				{
					config.lights.get(opCurLight).mBluetoothGatt.close();
					config.lights.get(opCurLight).mBluetoothGatt = null;
				}
			}
			opCurLight++;
			if (opCurLight < config.lights.size()) {
				mHandler.postDelayed(this, 150);
			} else {
				// End of a pass: the UI is told to refresh, and on the sixth completed pass the
				// counter restarts and a scan with value 1 is requested through config.SendMsg.
				scanTimes++;
				if (config.lightHandler != null)
					config.lightHandler.sendEmptyMessage(config.STATE_UPDATE);

				if(scanTimes >= 6) {
					scanTimes = 0;
					config.SendMsg(mHandler, config.BLE_SCAN_START,(byte) 1);
				}

			}

		}

	};

	/**
	 * The context is not kept; nothing happens until start() calls run.
	 */
	public BleThread(Context context) {
	}

	
	/**
	 * Requests a read of the version characteristic; AnalyDataVer handles the ACTION_DATA_VER
	 * message with those bytes.
	 */
	private void SynVer(int tag){
		config.mBluetoothLeService.readCharacteristic(tag,config.lights.get(tag).mGattReadVer);
    }
	
	
	/**
	 * Requests a read of the name characteristic; AnalyDataName handles the ACTION_DATA_NAME
	 * message with those bytes.
	 */
	private void SynName(int tag){
		config.mBluetoothLeService.readCharacteristic(tag,config.lights.get(tag).mGattName);
    }
	
	/**
	 * Sends the 9-byte status query, command 4; a reply with command 4 is parsed in AnalyAvailable
	 * into colour, brightness and nfc. Nothing is sent before the write characteristic has been
	 * discovered.
	 */
	private void GetStatus(int tag){
		if (config.lights.get(tag).mGattWrite != null) 
		{
			byte[] value = new byte[9];
			value[0] = (byte)0x0f;
			value[1] = 5;
			value[2] = 4;//get lightstatus
			value[3] = 0;
			value[4] = 0;
			value[5] = 0;			
			value[6] = 5;
			value[7] = (byte)0xff;
			value[8] = (byte)0xff;
			
			config.lights.get(tag).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(tag,config.lights.get(tag).mGattWrite);
		}
    }
	
	/**
	 * Builds the 16-byte time frame, command 1: bytes 4 to 8 are second, minute, hour, day and
	 * month, and bytes 9 and 10 hold year / 256 and year % 256. The month gets + 1 because
	 * Calendar counts months from 0. A reply with command 1 sets istime and moves on to the name
	 * read.
	 */
	private void SynTime(int tag){
		Calendar c = Calendar.getInstance();
		int check = 1;
		short[] val = new short[16];
		
		val[0] = 0x0f;
		val[1] = 0x0c;
		val[2] = 0x01;
		val[3] = 0;
		val[4] = (short) c.get(Calendar.SECOND);
		val[5] = (short) c.get(Calendar.MINUTE);
		val[6] = (short) c.get(Calendar.HOUR_OF_DAY);
		val[7] = (short) c.get(Calendar.DAY_OF_MONTH);
		val[8] = (short) (c.get(Calendar.MONTH) + 1);
		val[9] = (short) (c.get(Calendar.YEAR)/256);
		val[10] = (short) (c.get(Calendar.YEAR)%256);
		val[11] = 0;
		val[12] = 0;
		val[13] = 0;
		val[14] = 0xff;
		val[15] = 0xff;
		
		// Checksum over bytes 2 to 12, starting from 1, stored in byte 13 just before the two 0xff
		// bytes.
		for(int i=2;i<13;i++)
		{
			check += val[i];
		}
		
		val[13] = (short) (check & 0xff);
		
		for(int i=0;i<val.length;i++)
		{
			System.out.printf("%02x ",val[i]);
		}
		System.out.printf("\n");
		System.out.printf("size=%d ,send syntime...%d\n",config.lights.size(),tag);
		
		// The frame is logged even when it cannot be sent because the write characteristic is
		// still null.
		if (config.lights.get(tag).mGattWrite != null) 
		{
			byte[] value = new byte[val.length];
			for(int i=0;i<val.length;i++)
			{
				// Keeps the low 8 bits, so 0xff becomes the byte -1.
				value[i]=(byte)(val[i]&0xff);
			}
			
			config.lights.get(tag).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(tag,config.lights.get(tag).mGattWrite);
		}

	}
	
	

	public Handler getHandler() {
		return mHandler;
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * Maps the discovered characteristics of light tag onto its fields by the number taken from
	 * each UUID. Finding the 0xFFF3 characteristic is what marks the light as connected here.
	 */
	private void displayGattServices(int tag,
			List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;


		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) 
			{
				// UUID.timestamp() of a version-1 UUID places its first eight hex digits in the
				// low 32 bits, and the int cast keeps exactly those, so a UUID starting 0000fff3
				// gives 0xFFF3.
				int c = (int) gattCharacteristic.getUuid().timestamp();
				
				switch (c) 
				{
				case 0x2A00:
					config.lights.get(tag).mGattName = gattCharacteristic;
					break;
				case 0xFFF1:
					config.lights.get(tag).mGattReadVer = gattCharacteristic;
					break;
				case 0xFFF4:
					mGattNotify = gattCharacteristic;
					break;
				case 0xFFF3:
					// Seeing this characteristic counts as a reply, so islink restarts at 0 and
					// the UI is asked to refresh.
					config.lights.get(tag).mConnectionState = BluetoothProfile.STATE_CONNECTED;
					config.lights.get(tag).islink = 0;
					System.out.printf("Get.......mGattWrites.......%d....\n", tag);
					config.lights.get(tag).mGattWrite = gattCharacteristic;
					if (config.lightHandler != null)
						config.lightHandler.sendEmptyMessage(config.STATE_UPDATE);
					break;

				default:
					break;

				}
				
				

			}

		}

	}
	
	/**
	 * Streams the firmware text to light config.updateID in 20-byte packets, 35 ms apart, then
	 * sends the stop frame. The sum of all char values must equal config.new_checksum, or the
	 * error is reported to frameHandler and nothing is sent.
	 */
	private void write2light(){
		System.out.printf("start write length=%d,cpt=%d\n",updateData.length,0);
		byte[] value;
		int check =0;
		
		for(int i=0;i<updateData.length;i++)
		{
			check += updateData[i];
		}
		
		if(check != config.new_checksum)
		{
			System.out.println("checksum error");
			
			config.frameHandler.sendEmptyMessage(config.BLE_CHECKSUM_ERROR);
			
			return;
		}
		
		// Rounds up, for example 45 chars gives 45 / 20 = 2 plus 1 for the remaining 5, so the
		// packets are 20, 20 and 5 bytes.
		int nPackets = updateData.length / 20;
		
		if (updateData.length % 20 != 0){
			nPackets ++;
        }
		
		for (int n = 0; n < nPackets; n++) {
			try {
				Thread.sleep(35);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            if (n == nPackets - 1) {
                value = new byte[updateData.length - n * 20];
                for (int i = 0; i < (updateData.length - n * 20); i++) {
                    value[i] = (byte) (updateData[i + n * 20] & 0xff);
                }
                senddata(value);
            } else {
                value = new byte[20];
                for (int i = 0; i < 20; i++) {
                    value[i] = (byte) (updateData[i + n * 20] & 0xff);
                }
                senddata(value);
            }

            Message msg = new Message();
            msg.what = config.BLE_UPGRADE_PROGRESS;
            // Progress is computed before the packet count is reached, so with 3 packets it
            // reports 0, 33 and 66 and stays below 100; the completion percentage is left to the
            // upgrade reply.
            msg.arg1 = (100 * n / nPackets);
            config.frameHandler.sendMessage(msg);

        }
        
        StopUpgrade();
    }
	
	/**
	 * Upgrade data goes to the version characteristic of light config.updateID, not to its write
	 * characteristic; if that characteristic is null the data is dropped.
	 */
	private void senddata(byte[] data){
		if (config.lights.get(config.updateID).mGattReadVer != null) {
			config.lights.get(config.updateID).mGattReadVer.setValue(data);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,
					config.lights.get(config.updateID).mGattReadVer);
		}
    }
	
	/**
	 * First upgrade handshake frame, command 0xff with 0 in byte 4; its checksum byte is 0 because
	 * 1 + (-1) = 0. An 0xff reply whose byte 4 is 0 makes AnalyAvailable call StartUpgrade2.
	 */
	private void StartUpgrade1(){
		byte[] value =
        { 15, 6, -1, 0, 0, 0, 0, 0, -1, -1 };
		
		if (config.lights.get(config.updateID).mGattWrite != null) {
			System.out.printf("write start111\n");
			config.lights.get(config.updateID).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,
					config.lights.get(config.updateID).mGattWrite);
		}
    }
	
	/**
	 * Second handshake frame, with 1 in bytes 4 and 7 (checksum 1 - 1 + 1 = 1); an 0xff reply
	 * whose byte 4 is 1 starts write2light.
	 */
	private void StartUpgrade2(){
		byte[] value = { 15, 6, -1, 0, 1, 0, 0, 1, -1, -1 };
		
		if (config.lights.get(config.updateID).mGattWrite != null) {
			System.out.printf("write start222\n");
			config.lights.get(config.updateID).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,
					config.lights.get(config.updateID).mGattWrite);
		}
    }
	
	/**
	 * Closing upgrade frame with 2 in byte 4 and new_checksum + 1 split into a high and a low
	 * byte. For example, new_checksum 0x1233 gives 0x12 and 0x34, and the checksum is (1 + 255 + 2
	 * + 0x12 + 0x34) & 0xff = 328 & 0xff = 72. The 30 ms pause keeps it apart from the last data
	 * packet.
	 */
	private void StopUpgrade(){
		byte[] value;
		int check = 1;
		short[] val = new short[10];
		
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		val[0] = 0x0f;
		val[1] = 0x06;
		val[2] = 0xff;
		val[3] = 0x00;
		val[4] = 0x02;
		// % 65536 keeps the value to 16 bits before it is split into two bytes.
		val[5] = (short) ((config.new_checksum + 1) % 65536 / 256);
		val[6] = (short) ((config.new_checksum + 1) % 256);
		val[7] = 0x00;
		val[8] = 0xff;
		val[9] = 0xff;
		
		for (int i = 2; i < 7; i++) {
            check += val[i];
        }
		
		val[7] = (short) (check & 0xff);
		
		if (config.lights.get(config.updateID).mGattWrite != null) 
		{
			value = new byte[val.length];
			for(int i=0;i<val.length;i++)
			{
				value[i]=(byte)(val[i]&0xff);
			}
			config.lights.get(config.updateID).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,
					config.lights.get(config.updateID).mGattWrite);
		}
    }
	
	/**
	 * Reads the text at config.new_url line by line into updateData and returns it. readLine drops
	 * the line breaks, so they are neither sent nor counted in the checksum. On any failure the
	 * exception is printed and the text read so far is returned.
	 */
	public String download(){
        StringBuffer sb = new StringBuffer();  
        BufferedReader in = null; 
        
        try {
        	URL url = new URL(config.new_url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            in = new BufferedReader(new InputStreamReader(connection.getInputStream())); 
            String line = ""; 
            while ((line = in.readLine()) != null) {
               sb.append(line);
            }
            
            updateData = sb.toString().toCharArray();
            
            System.out.println("resultByte length:+resultByte.length+,strResult length:" + sb.length() + ":" + updateData.length);
            
            System.out.println("update data byte length:" + sb.toString().getBytes().length + ", char length:"+ sb.toString().toCharArray().length);
            
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {  
            if (in != null) {  
                try {
                	in.close();  
                } catch (Exception e) {
                	e.printStackTrace();  
                }  
            }
        }
        return sb.toString();  
    } 
	
	/**
	 * Fetches the firmware text with an HTTP POST to config.new_url and starts the handshake only
	 * after the whole body is read. Any exception, including a timeout, is reported to
	 * frameHandler as BLE_CHECKSUM_ERROR.
	 */
	private void localUpgrade(){
		
		System.out.printf("url=[%s]\n",config.new_url);
		
		HttpPost httpRequest=new HttpPost(config.new_url);
		 
        String strResult="";  
        try{
        	
            HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
            
        	strResult=EntityUtils.toString(httpResponse.getEntity());
        	
            updateData = strResult.toCharArray();
            
            System.out.println("resultByte length:+resultByte.length+,strResult length:" + strResult.length() + ":" + updateData.length);
            
            System.out.println("update data byte length:" + strResult.getBytes().length + ", char length:"+ strResult.toCharArray().length);
           
            StartUpgrade1();
        }
        catch(Exception e)
        {  
            System.out.println("time out");
            e.printStackTrace();
            config.frameHandler.sendEmptyMessage(config.BLE_CHECKSUM_ERROR);
        }
	}
	
	/**
	 * GetRule, GetTimer and SetTimer pass a frame the sender has already built straight to the
	 * selected bulb config.curBulb, and skip it while its write characteristic is missing.
	 */
	private void GetRule(byte []data){
		if(config.lights.get(config.curBulb).mGattWrite == null)return;
		config.lights.get(config.curBulb).mGattWrite.setValue(data);
		config.mBluetoothLeService.writeCharacteristic(
				config.curBulb,
				config.lights.get(config.curBulb).mGattWrite);
    }
	
	private void GetTimer(byte []data){
		if(config.lights.get(config.curBulb).mGattWrite == null)return;
		config.lights.get(config.curBulb).mGattWrite.setValue(data);
		config.mBluetoothLeService.writeCharacteristic(
				config.curBulb,
				config.lights.get(config.curBulb).mGattWrite);
    }
	
	private void SetTimer(byte []data){
		if(config.lights.get(config.curBulb).mGattWrite == null)return;
		config.lights.get(config.curBulb).mGattWrite.setValue(data);
		config.mBluetoothLeService.writeCharacteristic(
				config.curBulb,
				config.lights.get(config.curBulb).mGattWrite);
    }
	
	/**
	 * Clearing isname makes the next sync pass read the name again after the reset.
	 */
	private void SetReset(byte []data){
		if (config.lights.get(config.curBulb).mGattWrite != null) 
		{
			config.lights.get(config.curBulb).isname = false;
			
			config.lights.get(config.curBulb).mGattWrite.setValue(data);
			config.mBluetoothLeService.writeCharacteristic(
					config.curBulb,
					config.lights.get(config.curBulb).mGattWrite);
		}
		
    }
	/**
	 * Sends a prebuilt frame to the selected bulb and logs its bytes in hex first.
	 */
	private void SendPacket(byte []data){
		if (config.lights.get(config.curBulb).mGattWrite != null) 
		{
			System.out.printf("set  ");
			
			for(int i=0;i<data.length;i++)
			{
				System.out.printf("%02x ",data[i]);
			}
			
			System.out.printf("\n");
			
			config.lights.get(config.curBulb).mGattWrite.setValue(data);
			config.mBluetoothLeService.writeCharacteristic(
					config.curBulb,
					config.lights.get(config.curBulb).mGattWrite);
		}
		
    }
	
	/**
	 * Also used by closepair to send its two frames to the selected bulb.
	 */
	private void SetNfc(byte []data){
		if (config.lights.get(config.curBulb).mGattWrite != null) 
		{
			config.lights.get(config.curBulb).mGattWrite.setValue(data);
			config.mBluetoothLeService.writeCharacteristic(
					config.curBulb,
					config.lights.get(config.curBulb).mGattWrite);
		}
		
    }
	
	/**
	 * Sends one fixed 16-byte frame, command 12, to each light with cmg == 1. The checksum is 1 +
	 * 12 + 6 + 2 = 21, so byte 13 is 0x15. Each light costs a 25 ms pause, even when it is
	 * skipped.
	 */
	private void SetFlash(){
		short [] val = {15,12,12,0,6,0,2,0,0,0,0,0,0,0,255,255};
		int check =1,i;
		byte[] value;
		for(i=2;i<13;i++)
		{
			check+=val[i];
		}
		val[13] = (short) (check & 0xff);
		
		for (i=0;i<config.lights.size();i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (config.lights.get(i).mGattWrite != null && config.lights.get(i).cmg == 1) 
			{
				value = new byte[val.length];
				for(int j = 0; j < val.length; j++)
				{
					value[j]=(byte)(val[j]&0xff);
				}
				
				config.lights.get(i).mGattWrite.setValue(value);
				config.mBluetoothLeService.writeCharacteristic(
						i,
						config.lights.get(i).mGattWrite);
			}
		}
	}
	
	/**
	 * Sends the same prebuilt frame to each light in the connected state, pausing 20 ms after each
	 * write.
	 */
	private void SetDance(byte []data){
		for (int i=0;i<config.lights.size();i++) {
			if (config.lights.get(i).mConnectionState == BluetoothProfile.STATE_CONNECTED) {
				config.lights.get(i).mGattWrite.setValue(data);
				config.mBluetoothLeService.writeCharacteristic(
						i,
						config.lights.get(i).mGattWrite);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
    }
	
	/**
	 * Builds a 14-byte frame, command 0x0d, from the light's stored colour and brightness, with 5
	 * fixed in byte 8. The checksum covers bytes 2 to 10 and goes to byte 11. SetScene uses it for
	 * the lights named in a scene rule.
	 */
	private void SetSlowBR(int id){
		if(config.lights.get(id).mGattWrite == null)return;
		byte[] val = new byte[14];
		int check=1,i;
		val[0] = 0x0f;
		val[1] = 0x0a;
		val[2] = 0x0d;
		val[3] = 0;
		val[4] = (byte) Color.red(config.lights.get(id).Color);
		val[5] = (byte) Color.green(config.lights.get(id).Color);
		val[6] = (byte) Color.blue(config.lights.get(id).Color);
		val[7] = (byte) config.lights.get(id).br;
		val[8] = 0x05;
		val[9] = 0;
		val[10] = 0;
		val[11] = 0;
		val[12] = (byte) 255;
		val[13] = (byte) 255;
		
		for(i=2;i<11;i++)
		{
			check+=val[i];
		}
		
		val[11] = (byte) (check & 0xff);
		config.lights.get(id).mGattWrite.setValue(val);
		config.mBluetoothLeService.writeCharacteristic(id,config.lights.get(id).mGattWrite);
	}
	
	/**
	 * Matches addresses without regard to case and returns the first match, or -1 when none
	 * matches.
	 */
	private int GetLightIndex(String addr){
		for(int i=0;i<config.lights.size();i++)
		{
			if(config.lights.get(i).address.equalsIgnoreCase(addr))
			{
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * For each selected scene entry, copies brightness, colour and x/y onto the light with the
	 * same address and sends them with SetBR. Entries whose address has no light are skipped.
	 */
	private void SetSceneBR(){
		int id = 0;
		for (int i = 0; i < config.curPointBulb.size(); i++) 
		{
			
			id = GetLightIndex(config.SceneArray.get(config.curPointBulb.get(i)).address);
			if(id < 0)continue;
			
			config.lights.get(id).br = config.SceneArray.get(config.curPointBulb.get(i)).br;
			config.lights.get(id).Color = config.SceneArray.get(config.curPointBulb.get(i)).Color;
			config.lights.get(id).x = config.SceneArray.get(config.curPointBulb.get(i)).x;
			config.lights.get(id).y = config.SceneArray.get(config.curPointBulb.get(i)).y;
			
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			SetBR(id,0);

			
		}
		
    }
	
	/**
	 * Scene 0 sets every light to white (0xffffff) at brightness 200 with x and y at 0. Any other
	 * id reads the JSON rule of SceneList[id - 1], so id 1 is the first scene. That rule is an
	 * array of objects with addr, color and br.
	 */
	private void SetScene(byte id){
		int bid;
		if(id == 0)
		{
			for(int i=0;i<config.lights.size();i++)
			{
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				config.lights.get(i).Color = 0xffffff;
				config.lights.get(i).br=200;
				config.lights.get(i).x=config.lights.get(i).y=0;
				
				SetBR(i, 0);
			}
			return;
		}
		
		String rule = config.SceneList.get(id - 1).rule;
		System.out.println(rule);
		try {
			JSONArray ar = new JSONArray(rule);
			for(int i=0;i<ar.length();i++)
			{
				JSONObject jsonobject = ar.getJSONObject(i);
				bid = GetLightIndex(jsonobject.getString("addr"));
				if(bid < 0)continue;
				
				config.lights.get(bid).Color = jsonobject.getInt("color");
				config.lights.get(bid).br = jsonobject.getInt("br");
				
				SetSlowBR(bid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Builds the 17-byte colour frame, command 3: RGB in bytes 4 to 6, brightness in 7, and x and
	 * y as high/low byte pairs in 8 to 11. For example, x = 300 gives 1 and 44. Type 1 or 2
	 * replaces the brightness byte with 0xfe or 0xff, and any other type sends the stored
	 * brightness.
	 */
	private void SetBR(int id,int type){
		byte[] val = new byte[17];
		val[0] = 0x0f;
		val[1] = 0x0d;
		val[2] = 3;
		val[3] = 0;
		val[4] = (byte) Color.red(config.lights.get(id).Color);
		val[5] = (byte) Color.green(config.lights.get(id).Color);
		val[6] = (byte) Color.blue(config.lights.get(id).Color);
		val[7] = (byte) config.lights.get(id).br;
		val[8] = (byte) (config.lights.get(id).x / 256);
		val[9] = (byte) (config.lights.get(id).x % 256);
		val[10] = (byte) (config.lights.get(id).y / 256);
		val[11] = (byte) (config.lights.get(id).y % 256);
		val[12] = 0;
		val[13] = 0;
		val[14] = 0;
		val[15] = (byte) 255;
		val[16] = (byte) 255;
		
		if(type == 1){
			val[7]=(byte)0xfe;
		}
		else if(type == 2){
			val[7]=(byte)0xff;
		}
		
		int check=1;
		
		// Checksum over bytes 2 to 13, stored in byte 14.
		for(int i=2;i<14;i++)
		{
			check+=val[i];
		}
		
		val[14] = (byte) (check & 0xff);
		
		for(int i=0;i<val.length;i++)
		{
			System.out.printf("%x ",val[i]);
		}
		System.out.printf("\n");
		
		if(config.lights.get(id).mGattWrite != null)
		{
			config.lights.get(id).mGattWrite.setValue(val);
			config.mBluetoothLeService.writeCharacteristic(id,
					config.lights.get(id).mGattWrite);
		}
    }
	
	/**
	 * Sends the selected bulb's name in a 27-byte frame, command 2. Up to 20 name bytes go into
	 * bytes 4 to 23, longer names are cut, and shorter ones stay padded with zeros. The byte
	 * length comes from getBytes with the default charset, so non-ASCII names use more than one
	 * byte per character.
	 */
	private void SetName(){
		byte[] value =
			{ 0x0F, 0x17, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF };
		
		int check=1;
		byte []temp = config.lights.get(config.curBulb).name.getBytes();

		for (int i = 0; i < temp.length; i++) {
            if (i > 19) {
                break;
            }
            value[i + 4] = temp[i];
		}
		
		for(int i=2;i<24;i++)
		{
			check+=value[i];
		}
		
		value[24]=((byte)(check&0xff));
		
		// The frame goes out as a 20-byte part and then a 7-byte part, 50 ms apart.
		byte[] temp1 = new byte[20];
		System.arraycopy(value, 0, temp1, 0, 20);
		
		if (config.lights.get(config.curBulb).mGattWrite != null) 
		{
			config.lights.get(config.curBulb).mGattWrite.setValue(temp1);
			config.mBluetoothLeService.writeCharacteristic(config.curBulb,config.lights.get(config.curBulb).mGattWrite);
		}
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] temp2 = new byte[7];
		System.arraycopy(value, 20, temp2, 0, 7);
		
		if (config.lights.get(config.curBulb).mGattWrite != null) 
		{
			config.lights.get(config.curBulb).mGattWrite.setValue(temp2);
			config.mBluetoothLeService.writeCharacteristic(config.curBulb,config.lights.get(config.curBulb).mGattWrite);
		}
		
    }
	
	/**
	 * Applies SetBR with the same type to every light, 50 ms apart.
	 */
	private void SetAllLight(byte type){
		for (int i = 0; i < config.lights.size(); i++) 
		{
			SetBR(i, type);

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Sends up to five rules to the selected bulb in one 157-byte frame, command 7. Slot i fills
	 * bytes 30i + 4 to 30i + 33: a 1 marker, 16 zeros, a flag byte, start and end (two bytes
	 * each), RGB, brightness, and then 0, 0, 1, 0. Rules past the fifth are not sent.
	 */
	private void SetRule(){
		if(config.lights.get(config.curBulb).mGattWrite == null)return;
		int check=1,i;
		int value [] = new int[157];
		byte []temp;
		value[0] = 0x0f;
		value[1] = 0x99;
		value[2] = 0x07;
		value[3] = 0x00;
		for(i=0;i<5;i++)
		{
			if(i < config.rulelist.size())
			{
				value[i*30+4] = 0x01;
				for(int j=0;j<16;j++)
				{
					value[i*30+5+j] = 0x00;
				}
				// Bit 7 is the enable flag and bits 0 to 6 are the weekdays, so an enabled rule
				// for days 0 and 6 gives 0x80 | 0x01 | 0x40 = 0xC1.
				value[i*30+21] = (config.rulelist.get(i).isEnable == 1) ? (0x01<<7) : (0x00<<7);
				for(int j=0;j<7;j++)
				{
					value[i*30+21] |= config.rulelist.get(i).isday[j] << j;
				}
				
				value[i*30+22] = config.rulelist.get(i).start[0];
				value[i*30+23] = config.rulelist.get(i).start[1];
				value[i*30+24] = config.rulelist.get(i).end[0];
				value[i*30+25] = config.rulelist.get(i).end[1];
				value[i*30+26] = Color.red(config.rulelist.get(i).Color);
				value[i*30+27] = Color.green(config.rulelist.get(i).Color);
				value[i*30+28] = Color.blue(config.rulelist.get(i).Color);
				value[i*30+29] = config.rulelist.get(i).br;
				value[i*30+30] = 0x00;
				value[i*30+31] = 0x00;
				value[i*30+32] = 0x01;
				value[i*30+33] = 0x00;
			}
			else
			{
				// Unused slots are sent as 30 zero bytes.
				for(int j=0;j<30;j++)
				{
					value[j+4+i*30] = 0;
				}
			}
		}
		
		// Checksum over bytes 2 to 153; the loop ends with i = 154, so the checksum lands in byte
		// 154 and the two 0xff bytes in 155 and 156.
		for(i=2;i<154;i++)
		{
			check+=value[i];
		}

		value[i++] = (check & 0xff);
		value[i++] = 0xff;
		value[i] = 0xff;
		
		// Sends the frame as seven 20-byte parts and one 17-byte part (7 * 20 + 17 = 157), 35 ms
		// apart.
		for(i=0;i<8;i++)
		{
			if(i < 7){
				temp = new byte[20];
				for(int j=0;j<20;j++)
				{
					temp[j] = (byte) (value[i*20+j]&0xff);
				}
			}
			else{
				temp = new byte[17];
				for(int j=0;j<17;j++)
				{
					temp[j] = (byte) (value[i*20+j]&0xff);
				}
			}
			
			config.lights.get(config.curBulb).mGattWrite.setValue(temp);
			config.mBluetoothLeService.writeCharacteristic(config.curBulb,config.lights.get(config.curBulb).mGattWrite);
			try {
				Thread.sleep(35);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
    }
	
	/**
	 * Runs after service discovery: maps the characteristics, sends the first sync step that is
	 * still missing, then enables notifications.
	 */
	private void AnalyDiscovered(int tag){
		System.out.printf("Action Gatt services discovered\n");

		displayGattServices(tag, config.mBluetoothLeService.getSupportedGattServices(tag));

		if(config.lights.get(tag).istime == false)
		{
			SynTime(tag);
		}
		else if(config.lights.get(tag).isname == false)
		{
			SynName(tag);
		}
		else if(config.lights.get(tag).sn.equals(""))
		{
			SynVer(tag);
		}

		// This must follow displayGattServices, which has just stored this light's notify
		// characteristic in the shared field.
		config.mBluetoothLeService.setCharacteristicNotification(tag,mGattNotify, true);
    }
	
	/**
	 * Reassembles one frame from notifications of any light and, once it is complete, dispatches
	 * it by its command byte. A frame starts only on a first byte of 0x0f, and later pieces are
	 * appended while the total stays under 256. For example, a 157-byte rule reply in 20-byte
	 * pieces is held at 140 bytes after seven pieces and dispatched on the eighth. Data arriving
	 * when no frame is in progress and not starting with 0x0f is dropped.
	 */
	private void AnalyAvailable(int tag,byte[] data){
		if(tag >= config.lights.size())return; 
		if(data == null || data.length == 0)return;
		
		// Reassemble a command that may arrive split over several notifications
		if(lastpos == 0 && data[0] == 0x0f && data.length >= 2 && data.length <= procmd.length)
		{
			// The expected length is byte 1 + 4, matching the outgoing layout; for example, byte 1
			// = 5 means a 9-byte frame.
			cmdlen = (data[1]&0xff)+4;
			System.arraycopy(data, 0, procmd, 0, data.length);
			lastpos = data.length;
		}
		else if(lastpos != 0 && (lastpos+data.length) < 256)
		{
			System.arraycopy(data, 0, procmd, lastpos, data.length);
			lastpos = lastpos + data.length;
		}
		
		if(cmdlen != 0 && cmdlen == lastpos)
		{
			int i;
			
			System.out.printf("tag=%d  ",tag);
			
			for(i=0;i<lastpos;i++)
			{
				System.out.printf("%x ",procmd[i]);
			}
			
			System.out.printf("\n");
			
			Message msg = new Message();
			Bundle bundle = new Bundle();
			
			byte[] cmd = new byte[cmdlen];
			
			// Bytes are signed, so command 0xff arrives as -1.
			switch (procmd[2])
			{

			// Acknowledges the time sync and continues the chain with the name read.
			case 1:
	
				config.lights.get(tag).istime = true;
				config.lights.get(tag).islink = 0;
				SynName(tag);
				
				break;

			case 4:
	
				if(tag < config.lights.size()){
					
					config.lights.get(tag).islink = 0;
					// The masks turn the signed bytes back into 0 to 255 before building the
					// colour.
					config.lights.get(tag).Color = Color.rgb(procmd[4]&0xff, procmd[5]&0xff, procmd[6]&0xff);
					config.lights.get(tag).br = procmd[7]&0xff;
					config.lights.get(tag).nfc = procmd[12]&0xff;
					System.out.printf("get state i=%d br=%d\n",tag, config.lights.get(tag).br);
				
				}
				
				break;
			case 11:
			{
				config.editHandler.sendEmptyMessage(config.BLE_CTRL_RESET);
				break;
			}
			case 2:
			{
				config.editHandler.sendEmptyMessage(config.RESPONSE_SETNAME);
				break;
			}
			// Rule and timer replies are copied at their exact length and passed on under the key
			// DATA.
			case 8:
				msg.what = config.BLE_GETRULE;
				System.arraycopy(procmd, 0, cmd, 0, cmdlen);
				bundle.putByteArray("DATA", cmd);
				msg.setData(bundle);
				config.ruleHandler.sendMessage(msg);
				break;
			case 10:
				msg.what = config.BLE_GETTIMER;
				System.arraycopy(procmd, 0, cmd, 0, cmdlen);
				bundle.putByteArray("DATA", cmd);
				msg.setData(bundle);
				config.timerHandler.sendMessage(msg);
				break;
			// Byte 4 carries the upgrade stage: 0 and 1 advance the handshake, and 2 and 3 report
			// success or failure to frameHandler as arg1.
			case -1:
				Message message = new Message();
				message.what = config.BLE_UPGRADE_COMPLETED;
				if(procmd[4] == 0){
					StartUpgrade2();
				}
				else if(procmd[4] == 1){
					write2light();
				}
				else if(procmd[4] == 2){
					System.out.println("update successful");
					message.arg1 = 2;
					config.frameHandler.sendMessage(message);
				}
				else if(procmd[4] == 3){
					System.out.println("update failed");
					message.arg1 = 3;
					config.frameHandler.sendMessage(message);
				}
				break;
			default:
				break;
			}
				// Clearing both counters lets the next 0x0f notification start a new frame.
				lastpos = 0;
				cmdlen = 0;
			
		}
		else if(lastpos > cmdlen)
		{
			// A lost piece or a frame longer than its length: start again with the next frame
			lastpos = 0;
			cmdlen = 0;
		}
    }
	
	/**
	 * Stores the name as UTF-8, counts it as a reply and moves on to the version read.
	 */
	private void AnalyDataName(int tag,byte[] data){
		try {
			config.lights.get(tag).name = new String(data, "UTF-8");
			config.lights.get(tag).isname = true;
			config.lights.get(tag).islink = 0;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		config.WriteList();
		SynVer(tag);
    }
	
	/**
	 * Turns the version bytes into sn, two lowercase hex digits per byte (0x3a gives "3a"), and
	 * then requests status. While new_checksum is 0, this light becomes the upgrade target and
	 * NET_GETVER is sent. Setting new_checksum to 1 keeps later lights from taking over that role.
	 */
	private void AnalyDataVer(int tag,byte[] data){
		config.lights.get(tag).sn = "";
		for (int i = 0; i < data.length; i++) 
		{
			config.lights.get(tag).sn += Integer
					.toHexString((data[i] & 0xff) / 16);
			config.lights.get(tag).sn += Integer
					.toHexString((data[i] & 0xff) % 16);

		}
		
		if(config.new_checksum == 0)
		{
			config.updateID = tag;
			config.new_checksum = 1;
			 config.frameHandler.sendEmptyMessageDelayed(config.NET_GETVER, 1);
		}
		
		// Bytes 11 and 12 form the version, as in 3 and 18 giving "3.18". Only versions above 3.17
		// and below 3.2 get the closepair frames, so 3.18 and 3.19 do and "3.20" does not.
		if(data.length > 12)
		{
			config.lights.get(tag).ver = String.format("%d.%02d", data[11], data[12]);
			
			if(Float.parseFloat(config.lights.get(tag).ver) > 3.17f && Float.parseFloat(config.lights.get(tag).ver) < 3.2)
			{
				config.curBulb = tag;
				closepair();
			}
		}
		
		GetStatus(tag);
    }


	/**
	 * Sends two fixed frames to the selected bulb, 50 ms apart: command 5 (11 bytes, checksum 1 +
	 * 5 = 6) and then command 15 (10 bytes, checksum 1 + 15 = 16).
	 */
	private void closepair(){
		byte[] value = null;
		int check;
		
		value = new byte[] { 15, 7, 5, 0, 0, 0, 0, 0, 0, -1, -1 };
		
		check = 1;
		
		for (int i = 2; i < 8; i++) {
			check += value[i];
        }
		
		value[8] = (byte) (check & 0xff);
		
		SetNfc(value);
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		value = new byte[] { 15, 6, 15, 0, 0, 0, 0, 0, -1, -1 };
		
		check = 1;
		
		for (int i = 2; i < 7; i++) {
			check += value[i];
        }
		
		value[7] = (byte) (check & 0xff);
		
		SetNfc(value);

		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	
	/**
	 * Quitting the looper ends Looper.loop in run, and with it the thread; messages sent after
	 * that are not handled.
	 */
	public void exit() {
		if (mLooper != null) {
			mLooper.quit();
			mLooper = null;
		}
	}

	@Override
	public void run() {

		// The looper must exist before the Handler is created on it.
		Looper.prepare();

		mLooper = Looper.myLooper();

		mHandler = new Handler(mLooper) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// Starts a sync pass at the first light; SynState reposts itself until the pass
				// ends.
				case config.BLE_SYNC:
					
					opCurLight = 0;
					mHandler.post(SynState);

					break;

					
				case config.ACTION_GATT_DISCONNECTED:

					// Disconnect messages for indexes beyond the current list are ignored.
					if(msg.getData().getInt("TAG") < config.lights.size())
					{
						config.lights.get(msg.getData().getInt("TAG")).mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
						if(config.lights.get(msg.getData().getInt("TAG")).mBluetoothGatt != null)
						{
							config.lights.get(msg.getData().getInt("TAG")).mBluetoothGatt.close();
						}
					}
					
				    break;
				    
				case config.ACTION_GATT_SERVICES_DISCOVERED:
					
					if(msg.getData().getInt("TAG") < config.lights.size())
					{
						AnalyDiscovered(msg.getData().getInt("TAG"));
					}
					
					break;
					
				case config.ACTION_DATA_AVAILABLE:
					
					// AnalyAvailable checks the tag itself, so no bounds check is needed here.
					AnalyAvailable(msg.getData().getInt("TAG"),msg.getData().getByteArray("EXTRA_DATA"));
				
					break;
				
				case config.ACTION_DATA_NAME:

					AnalyDataName(msg.getData().getInt("TAG"),msg.getData().getByteArray("EXTRA_DATA"));
					
					break;
					
				case config.ACTION_DATA_VER:
					
					AnalyDataVer(msg.getData().getInt("TAG"),msg.getData().getByteArray("EXTRA_DATA"));
					
					break;
					
				case config.BLE_SEND_DATA:
					
					senddata(msg.getData().getByteArray("DATA"));
					
					break;
					
				case config.BLE_SEND_STOP:
					
					StopUpgrade();
					
					break;
					
				case config.BLE_GETRULE:
					
					GetRule(msg.getData().getByteArray("val"));
					
					break;
				
				case config.BLE_GETTIMER:
					
					GetTimer(msg.getData().getByteArray("val"));
					
					break;
					
				case config.BLE_SETTIMER:
					
					SetTimer(msg.getData().getByteArray("val"));
					
					break;
					
				case config.BLE_NFC:
					
					SetNfc(msg.getData().getByteArray("val"));
					
					break;
					
				case config.BLE_SCENE:
					
					SetScene(msg.getData().getByte("val"));
					
					break;
					
				case config.BLE_CMG:
					
					SetFlash();
					
					break;
					
				case config.BLE_CTRLALL:
					
					SetAllLight(msg.getData().getByte("val"));
					
					break;
					
				case config.BLE_CTRL_RESET:
					
					SetReset(msg.getData().getByteArray("val"));
					
					break;
					
				case config.BLE_SETNAME:
					
					SetName();
					
					break;

				case config.BLE_BTN_BR:

					SetBR(config.curBulb,0);

					break;

				case config.BLE_BTN_SWITCH:

					// The byte is passed as the SetBR type, so 1 and 2 send the special brightness
					// values.
					SetBR(config.curBulb,msg.getData().getByte("val"));

					break;

					
				case config.BLE_BTN_SCENE_BR:

					SetSceneBR();

					break;	

				case config.BLE_CMD_SETRULE:

					SetRule();

					break;
					
				case config.BLE_CMD_DANCE:

					SetDance(msg.getData().getByteArray("val"));

					break;
					
				case config.BLE_START_UPGRADE:

					localUpgrade();

					break;

				case config.BLE_SENDPACKS:
					
					SendPacket(msg.getData().getByteArray("val"));
					
					break;
					
				case config.BLE_SCAN_START:
					// The byte from the message is stored in config.newmodule before the scan
					// starts.
					config.newmodule = msg.getData().getByte("val");
					config.scanBinder.scanLeDevice(true);

					break;
				
				// Starts the upgrade handshake without downloading, so updateData must already
				// hold firmware text when write2light runs.
				case config.BLE_DIR_UPGRADE:
					StartUpgrade1();
					break;
										
				default:
					break;
				}

			}
		};
		// Blocks here handling messages until exit quits the looper.
		Looper.loop();

	}

}
