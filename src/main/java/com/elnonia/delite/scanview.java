/*
 * Draws an animated scan: a fixed background, a scan image rotated about the point (layoutSize/2,
 * layoutSize/2), and a button image centred over both. A handler loop started in the constructor
 * adds 5 degrees every 50 ms and redraws, so one turn takes 72 steps, about 3.6 s. Detaching from
 * the window stops the loop and recycles the three bitmaps.
 */
package com.elnonia.delite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class scanview extends View{
	private Matrix mMatrix=new Matrix();
	private Bitmap mBackground=null;
	private Bitmap scanBitmap=null;
	private Bitmap mBtn=null;
	private Handler mHandler=new Handler();
	private int degree=0;
	private int layoutSize=710;
	private int buttonSize=400;
	@Override
	protected void onDetachedFromWindow() {
		if (null!=mBackground && !mBackground.isRecycled()){
			mBackground.recycle();
			mBackground=null;
		}
		if (null!=scanBitmap && !scanBitmap.isRecycled()){
			scanBitmap.recycle();
			scanBitmap=null;
		}
		if (null!=mBtn && !mBtn.isRecycled()){
			mBtn.recycle();
			mBtn=null;
		}
		System.gc();
		// Removing the callback ends the loop; otherwise runnable would keep invalidating after
		// the bitmaps were recycled.
		mHandler.removeCallbacks(runnable);
		super.onDetachedFromWindow();
	}
	public scanview(Context context, AttributeSet attrs) {
		super(context, attrs);
		scanBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.scan);
		mBackground=BitmapFactory.decodeResource(getResources(), R.drawable.firstbg);
		mBtn=BitmapFactory.decodeResource(getResources(),R.drawable.scanbtn);
		System.out.printf("reslevel=%d\n", config.reslevel);

		// config.reslevel picks the drawing sizes: 2 gives 1065/600, 1 gives 710/400, and any
		// other value gives 460/200. With 710 and 400 the button is drawn at (155, 155).
		if (config.reslevel == 2) {
			layoutSize = 1065;
			buttonSize = 600;
		} else if (config.reslevel == 1) {
			layoutSize = 710;
			buttonSize = 400;
		} else {
			layoutSize = 460;
			buttonSize = 200;
		}
		mHandler.postDelayed(runnable, 50L);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(mBackground, 0, 0, null);
		mMatrix.setRotate(degree,layoutSize/2,layoutSize/2);
		canvas.drawBitmap(scanBitmap, mMatrix,null);
		canvas.drawBitmap(mBtn,(layoutSize-buttonSize)/2,(layoutSize-buttonSize)/2, null);
	}
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			degree=degree+5;
			// 5 divides 360, so degree reaches 360 exactly and wraps back to 0.
			if(degree==360)
				degree=0;
			invalidate();
			mHandler.postDelayed(this, 50L);
		}
	};
}
