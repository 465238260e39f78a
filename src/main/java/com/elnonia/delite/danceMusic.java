/*
 * Samples the microphone on its own thread and turns the sound level into light commands. run()
 * starts the recorder built in the constructor, maps each read to a level 0 to 11 every 150 ms,
 * and SetLight posts a 14-byte packet for that level. exit() ends the loop, after which run()
 * waits one second and releases the recorder.
 */
package com.elnonia.delite;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

public class danceMusic extends Thread{
	private static int SAMPLE_RATE_IN_HZ = 8000;
	private Handler handler= null;
	public Handler getHandler() {
		return handler;
	}
	private int [] r={200,100,50,0,180,120,60,0,50,100,200,255};
	private int [] g={238,100,50,0,200,210,240,255,200,150,50,0};
	private int [] b={180,210,220,255,180,120,60,0,200,150,50,0};
	
	/**
	 * volatile so that exit(), called from another thread, is seen by the loop.
	 */
	private volatile boolean isRun=true;
	
	private AudioRecord ar = null;
	private int bufferSize=0;
	
	public danceMusic()
	{
		bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,  
	            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,  
	            AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT, bufferSize); 
	}
	
	public void run(){
		byte[] buffer = new byte[bufferSize];  
		int lv=0;
		super.run();
		ar.startRecording();
		while(isRun)
		{
			int count = ar.read(buffer, 0, bufferSize); 
			int v=0;
			// 将 buffer 内容取出，进行平方和运算
			for (int i = 0; i < buffer.length; i++) {
				// The sum runs over the whole buffer, not just the count bytes just read.
				v += buffer[i] * buffer[i];
			}
			// 平方和除以数据长度，换算成 0-11 的音量等级
			lv = (int) (v / (count * 100.0f) - 20);
			// Example: v = 2,600,000 and count = 1000 give 26 - 20 = 6.
			if(lv<0)lv=0;
			if(lv>11)lv=11;
			SetLight(lv);
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}//end while
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ar.stop();
		ar.release();
	}//end func
	
	private void SetLight(int lv)
	{
		byte []b = new byte[14];
		b[0]=0x0f;	b[1]=0x0a;
		b[2]=0x0d;	b[3]=00;
		b[4]=(byte)r[lv];b[5]=(byte)g[lv];b[6]=(byte)this.b[lv];b[7]=(byte)0xc8;b[8]=1;
		b[9]=0x00;	b[10]=0x00;b[11]=0x00;
		b[12]=(byte)0xff;	b[13]=(byte)0xff;
		// Check byte is 1 plus bytes 2 to 10, low 8 bits kept: for level 0,
		// 1+13+0+200+238+180+200+1 = 833, stored as 65.
		int check=1;
		for(int i=2;i<b.length-3;i++)
			check+=b[i];
		b[11]=(byte)(check&0xff);
		config.SendMsg(null, config.BLE_CMD_DANCE,b);
	
	}
	
	public void exit(){
		isRun = false;
	}
}
