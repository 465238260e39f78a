/*
 * Lets the user drag scene bulb icons over a colour disc to pick each bulb's colour, and turn a
 * knob around the disc to set their brightness. Every layer is composed off screen into resBitmap
 * by drawLayout, and onDraw only copies that bitmap to the view. A touch down inside the disc
 * selects bulbs, snapshots the view into layBitmap and schedules the PopupWindow magnifier. Moves
 * then drag the selected bulbs, sample their colour from that snapshot and refresh the magnifier,
 * while a drag that started on the knob turns its angle into brightness. Positions, colours,
 * brightness and the selection live in the shared config.SceneArray and config.curPointBulb, and
 * changes go out through config.SendMsg.
 */
package com.elnonia.delite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;

public class ZoomScene extends View{
	/**
	 * Drag modes kept in MOVE_STATE: a down picks STATE_COLOR or STATE_BR, and every up resets it
	 * to STATE_NONE.
	 */
	private int STATE_NONE=0;
	private int STATE_BTN=1;
    private int STATE_COLOR=2;
    private int STATE_BR=3;
    private int MOVE_STATE=STATE_NONE;

	private Canvas canvas;
    private Bitmap magnifierBitmap = null;// 放大镜图片	
    private Bitmap flagBitmap = null;
    private Bitmap resBitmap = null;
    private Bitmap layBitmap = null;
    private Bitmap bg=null;
    private Bitmap colorbg=null;
    private Bitmap point=null;
    
	private Magnifier magnifier;// 放大镜视图组件
    private PopupWindow popup;// 弹出窗口
    private Rect srcRect;
    private Point dstPoint;
    /**
     * Time of the last down inside the disc, compared on the next such down to detect a double
     * tap.
     */
    private long clickTime=0;
    /**
     * Milliseconds between a down inside the disc and the magnifier popup appearing.
     */
    private final static long DELAY_TIME = 100;
    /**
     * Centre used for the disc hit test and the knob angle, half the square layer size.
     */
    private int rotX=config.lysize/2;
    private int rotY=config.lysize/2;
    /**
     * Top-left corner of the knob bitmap in the layer, set by SetAngle or a knob drag; it is also
     * the origin of the square a down must hit to start a knob drag.
     */
    private int brX=0;
    private int brY=0;
    /**
     * Send throttle counter shared by colour and brightness drags; neither down nor up resets it,
     * so the count carries over between gestures.
     */
    private int moveTimes=6;
    /**
     * Used only to clear the layer; the bitmaps themselves are drawn with a null paint.
     */
    private Paint paint = new Paint();

   
    /**
     * The pending show is cancelled before the popup is dismissed, so the delayed runnable cannot
     * reopen it after detach; the decoded bitmaps are then recycled and their references dropped.
     */
    protected void onDetachedFromWindow() {
        // 当控件从其父控件中分离时，回收位图的内存
        removeCallbacks(showZoom);
        popup.dismiss();
    	if (null != magnifierBitmap && !magnifierBitmap.isRecycled()) {
            magnifierBitmap.recycle();
            magnifierBitmap = null;
        }
    	
        if (null != flagBitmap && !flagBitmap.isRecycled()) {
            flagBitmap.recycle();
            flagBitmap = null;
        }
        
        if (null != resBitmap && !resBitmap.isRecycled()) {
            resBitmap.recycle();
            resBitmap = null;
        }
        
        if (null != bg && !bg.isRecycled()) {
            bg.recycle();
            bg = null;
        }
        
        if (null != colorbg && !colorbg.isRecycled()) {
            colorbg.recycle();
            colorbg = null;
        }
        if (null != point && !point.isRecycled()) {
            point.recycle();
            point=null;
        }
        
        System.gc();
        super.onDetachedFromWindow();
    }
    
    public ZoomScene(Context context, AttributeSet attrs) {
		super(context, attrs);

        // Each resource is decoded, then scaled to the size its layer needs, and the scaled bitmap
        // replaces the reference.
        bg=BitmapFactory.decodeResource(getResources(), R.drawable.colordisc);
        bg = Bitmap.createScaledBitmap(bg,config.clr_width,config.clr_height, false); 
       
        colorbg=BitmapFactory.decodeResource(getResources(), R.drawable.colorbg);
        colorbg = Bitmap.createScaledBitmap(colorbg,config.lysize,config.lysize, false); 
        
        point=BitmapFactory.decodeResource(getResources(), R.drawable.point);
        point = Bitmap.createScaledBitmap(point,config.Br_Radius,config.Br_Radius, false); 

    	magnifierBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.magnifier); 
    	magnifierBitmap = Bitmap.createScaledBitmap(magnifierBitmap,config.SIZE,config.SIZE, false);
        
        
    	flagBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.coloricon);
        flagBitmap = Bitmap.createScaledBitmap(flagBitmap,config.point_width,config.point_height, false);
        
        magnifier = new Magnifier(context);
        // The popup hosts the magnifier at config.SIZE square, the same size the magnifier frame
        // bitmap is scaled to.
        popup = new PopupWindow(magnifier, config.SIZE, config.SIZE);
        popup.setAnimationStyle(android.R.style.Animation_Toast);
        // Source window in the snapshot, 2*RADIUS square; colour drags re-centre it on the finger.
        srcRect= new Rect(0, 0, config.RADIUS * 2, config.RADIUS * 2);
        dstPoint = new Point(0, 0);
        
        // Off-screen layer that drawLayout paints and onDraw copies; it is filled once here so the
        // first draw has content.
        resBitmap= Bitmap.createBitmap(config.lysize, config.lysize,Bitmap.Config.ARGB_8888);
        canvas=new Canvas(resBitmap);
       
        drawLayout(null);
    }
    
    /**
     * Returns 1 when the point lies closer than Rot_Radius to the layer centre, otherwise 2; the
     * distance is truncated to int first, e.g. an offset of 3,4 gives 5.
     */
    private int GetRange(int x,int y)
    {
    	int dis=(int)Math.sqrt(Math.pow(Math.abs(x-rotX),2)+Math.pow(Math.abs(y-rotY),2));
    	if(dis<config.Rot_Radius)
            return 1;
    	else
    		return 2;
    }
    
    /**
     * Collects every bulb whose hit box, 70 wide and 90 tall with open bounds, contains the point,
     * so overlapping bulbs are picked together; a bulb at 100,100 matches x from 66 to 134 and y
     * from 56 to 144. With no hit it returns the current selection list itself, leaving it
     * unchanged.
     */
    private ArrayList<Integer> GetPoint(int x,int y)
    {
		ArrayList<Integer> ls=new ArrayList<Integer>();
		for(int i=0;i<config.SceneArray.size();i++)
		{
			if(x>config.SceneArray.get(i).x-35 && x<config.SceneArray.get(i).x+35 && 
			   y>config.SceneArray.get(i).y-45 && y<config.SceneArray.get(i).y+45)
			{
				System.out.printf("select %d\n",i);
				ls.add(i);
			}
		}
    	
		if(ls.size()==0)
		{
			return config.curPointBulb;
		}
		else
		{
			return ls;
		}
    }
    public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getAction();
    	// With no bulbs or an empty selection the gesture is refused, so the view never handles
    	// touches until a selection exists.
    	if(config.SceneArray.size()==0 || config.curPointBulb.size()==0)
    		return false;
    	
    	int dis;
    	int x;
    	int y;
    	float angle;
    	int br;
            	
       	switch (action) {
		   case MotionEvent.ACTION_DOWN: 
		   {
			   x= (int) event.getX();
			   y= (int) event.getY();
			   System.out.printf("scenearray=%d,curpoint=%d\n",config.SceneArray.size(),config.curPointBulb.size());

	            // Down inside the disc starts a colour drag and down on the knob's square starts a
	            // brightness drag; anywhere else keeps STATE_NONE from the last up, so the moves
	            // that follow do nothing.
	            if(GetRange(x,y)==1)
	            {
	            	MOVE_STATE=STATE_COLOR;
	            	// A second tap inside the disc within 300 ms spreads the other selected bulbs
	            	// diagonally from the first, one 35 by 45 hit box per step, e.g. the third one
	            	// 70 left and 90 up, stopping at the picture's top and left edges. Returning false
	            	// from a down event means the rest of this gesture is not delivered.
	            	if(System.currentTimeMillis()-clickTime<300)
	            	{
	        			x=config.SceneArray.get(config.curPointBulb.get(0)).x;
	        			y=config.SceneArray.get(config.curPointBulb.get(0)).y;
	
	    		    	for(int i=1;i<config.curPointBulb.size();i++)
	    		    	{	
	    		    		config.SceneArray.get(config.curPointBulb.get(i)).x=Math.max(x-35*i, 0);
	    		    		config.SceneArray.get(config.curPointBulb.get(i)).y=Math.max(y-45*i, 0);
	    		    	}
	            		
	            		return false;
	            	}
	            	clickTime=System.currentTimeMillis();
	            	// The first selected bulb sets the knob, then the selected flags are left out
	            	// of the layer before the snapshot, so the colour sampled later is the disc's
	            	// and not the icons'.
	            	config.curPointBulb=GetPoint(x,y);
	                SetAngle(config.SceneArray.get(config.curPointBulb.get(0)).br);
	                drawLayout(config.curPointBulb);
		            layBitmap = getViewBitmap(this);
                    // Restarting the delay keeps a single pending show; dstPoint still holds the
                    // last drag's position, 0,0 at first, until a move updates it.
                    removeCallbacks(showZoom);
                    postDelayed(showZoom, DELAY_TIME);
	            	
	            }
	            else if(x>brX && x<brX+config.Br_Radius && y>brY && y<brY+config.Br_Radius)
	            {
	            	MOVE_STATE=STATE_BR;
	            }

		        break;
		    }
		   case MotionEvent.ACTION_MOVE: {
			   	x= (int) event.getX();
				y= (int) event.getY();
		    	if(MOVE_STATE==STATE_COLOR)
		    	{
		    		// A move outside the disc is ignored, leaving the bulbs where they last were.
		    		if(GetRange(x,y)!=1)
		            	return false;
		    		
                    // A move can arrive before the delayed show has run, so the popup is opened at
                    // once.
                    if (!popup.isShowing()) 
            	    {
                        showZoom.run();
                    }
            	    // The source window is centred on the finger and the popup sits RADIUS to its
            	    // left and RADIUS below it, e.g. a finger at 200,150 with RADIUS 40 gives
            	    // source 160,110 and popup offset 160,190.
            	    srcRect.offsetTo(x - config.RADIUS, y - config.RADIUS);
            	    dstPoint.set(x - config.RADIUS, y + config.RADIUS); 
           
              	    // The selected bulbs follow every move. This post-increment throttle is shared
              	    // with the brightness drag: after a reset the lights are sent every tenth move;
              	    // starting from 6, the first send comes on the fourth move.
                    for(int i=0;i<config.curPointBulb.size();i++)
                    {	
                    	config.SceneArray.get(config.curPointBulb.get(i)).x=x;
                    	config.SceneArray.get(config.curPointBulb.get(i)).y=y;
                    	// Colour comes from the snapshot taken on down, which lacks the selected
                    	// flags, not from the live layer.
                    	config.SceneArray.get(config.curPointBulb.get(i)).Color=layBitmap.getPixel(x,y);
                    }
              	    if(moveTimes++>8)
            	    {
              	    	moveTimes=0;
                        SetSceneLight();
            	    }

                    // 更新显示框的位置
                    popup.update(getLeft() + dstPoint.x, getTop()+ dstPoint.y, -1, -1);
                    // Redraws the magnifier with the new source window of the snapshot.
                    magnifier.invalidate(); 
                                     
                    //重新绘制图层
                    drawLayout(config.curPointBulb);
                    
		    	}
		    	else if(MOVE_STATE==STATE_BR)
		    	{
		    		// Brightness drag: the angle from the horizontal through the centre, 0 to 90,
		    		// comes from asin(|dy|/distance), and the knob is placed at that angle on a
		    		// circle of Lay_Radius around Lay_Radius,Lay_Radius.
		    		dis=(int)Math.sqrt(Math.pow(Math.abs(x-rotX),2)+Math.pow(Math.abs(y-rotY),2));
		    		
		    		angle=(float) (Math.asin(((float)Math.abs(y-rotY))/dis)*180/Math.PI);
		    		int offy=(int) (config.Lay_Radius*Math.sin(Math.PI*angle/180));
		    		int offx=(int) (config.Lay_Radius*Math.cos(Math.PI*angle/180));
		    		
		    		// The four quadrants map onto one dial of 0 to 270 running clockwise: lower
		    		// left 45-a, so 0 lies 45 below the horizontal; upper left 45+a; upper right
		    		// 225-a; lower right 225+a, reaching 270 at 45 below. Points more than 45
		    		// below the horizontal are ignored, leaving a dead gap at the bottom.
		    		if(x>rotX)
		    		{
		    			if(y>rotY)
		    			{
		    				if(angle>45) return false;
		    				{
		    					brX=config.Lay_Radius+offx;
		    					brY=config.Lay_Radius+offy;
		    					angle=angle+225;
		    					
		    				}
		    			}
		    			else
		    			{
		    				brX=config.Lay_Radius+offx;
		    				brY=config.Lay_Radius-offy;
		    				angle=225-angle;
		    			}
		    			
		    		}
		    		else
		    		{
		    			if(y>rotY)
		    			{
		    				if(angle>45) return false;
		    				{
		    					brX=config.Lay_Radius-offx;
		    					brY=config.Lay_Radius+offy;
		    					angle=45-angle;
		    				}
		    			}
		    			else
		    			{
		    				brX=config.Lay_Radius-offx;
		    				brY=config.Lay_Radius-offy;
		    				angle=45+angle;
		    			}
		    		
		    		}
		    		
		    		drawLayout(null);
 
		    		// Dial degrees scale to brightness 0 to 200 in integer maths, e.g. straight up
		    		// is 135 and gives 135*200/270 = 100.
		    		br=(int)(angle);
                    for(int i=0;i<config.curPointBulb.size();i++)
                    {	
                    	config.SceneArray.get(config.curPointBulb.get(i)).br=br*200/270;
                    }
                    
               	    if(moveTimes++>8)
            	    {
              	    	moveTimes=0;
                        SetSceneLight();
            	    }

		    	}
		    	
	          
	           break;
		    }
		    case MotionEvent.ACTION_UP: {
		    	// When a colour drag ends, any unselected bulb within 35 on both axes of the first
		    	// selected one snaps onto it and joins the selection, so close bulbs merge into
		    	// one group.
		    	if(MOVE_STATE==STATE_COLOR)
		    	{
		    			x=config.SceneArray.get(config.curPointBulb.get(0)).x;
		    			y=config.SceneArray.get(config.curPointBulb.get(0)).y;
		                

		    	    	for(int i=0;i<config.SceneArray.size();i++)
		    	    	{	
		    	    		if(!config.curPointBulb.contains(i) && 
		    	    		   ((Math.abs(config.SceneArray.get(i).x-x))<35 &&  (Math.abs(config.SceneArray.get(i).y-y))<35))
		    	    		{
		    	    			config.SceneArray.get(i).x=x;
		    	    			config.SceneArray.get(i).y=y;
		    	    			config.curPointBulb.add(i);
		    	    		}
		    	    			
		    	    	}
		    		removeCallbacks(showZoom);
	                popup.dismiss();
	                drawLayout(null);
		    		
		    	}
		    	// The state is sent on every up, even with no drag, and the mode is cleared.
		    	SetSceneLight();
		    	MOVE_STATE=STATE_NONE;
		        break;
		    }
		}
    	// Reached only when no branch returned false, and shows the updated layer.
    	invalidate(); 
    	return true ;     	
  	  	
    }
    
    /**
     * Rebuilds the layer from scratch: clears every pixel, then paints the disc at clrX,clrY, the
     * colorbg image from the corner, the knob, and one flag per bulb offset by ptX,ptY from its
     * point. Bulbs whose index is in ls are left out, and null draws them all.
     */
    public void drawLayout(ArrayList<Integer> ls)
    {
    	int i;
    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    	canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    	canvas.drawBitmap(bg,config.clrX, config.clrY, null);
    	canvas.drawBitmap(colorbg, 0, 0, null);
    	canvas.drawBitmap(point, brX, brY, null);

    	if(ls==null)
    	{	
    		 for(i=0;i<config.SceneArray.size();i++)
    		 {
    			 canvas.drawBitmap(flagBitmap, config.SceneArray.get(i).x-config.ptX, config.SceneArray.get(i).y-config.ptY, null);
    		  }
    	}
    	else
    	{
		    for(i=0;i<config.SceneArray.size();i++)
		    {
		    	if(!ls.contains(i))
		    	{	
		    		canvas.drawBitmap(flagBitmap, config.SceneArray.get(i).x-config.ptX, config.SceneArray.get(i).y-config.ptY, null);
		    	}
			}
    	}
    	
    	
    }
    
    /**
     * Copies what the view draws, which is resBitmap, into a new bitmap through the drawing cache,
     * and returns null when the cache cannot be built.
     */
    private Bitmap getViewBitmap(View v) 
    {
        v.clearFocus();
        v.setPressed(false);
            
        // Caching and the cache background change only for this capture and are restored at the
        // end; a non-zero old background forces the old cache to be dropped so it is rebuilt
        // without it.
        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
            
        // 以下代码在屏幕截图时会透析绘图缓存，否则可能出现残影
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);
        if (color != 0) 
        {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) 
        {
            return null;
        }
        // The returned bitmap is made from the cache before the cache is destroyed below.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        // 释放资源
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }
    
    // 镜子组件的内部类
    class Magnifier extends View {
        /**
         * Destination rectangle, the same 2*RADIUS size as srcRect.
         */
        private Rect rect; // 目标矩形区域
        private Paint mPaint = new Paint(); // 画笔
        private Path clip;

        // 镜子组件的构造方法
        public Magnifier(Context context) {
            super(context);
            mPaint.setAntiAlias(true); // 打开抗锯齿
            mPaint.setColor(0xff008000); // 绿色
            mPaint.setStyle(Paint.Style.STROKE); // 画笔只画轮廓不填充区域
            //控制放大倍数
            rect = new Rect(0, 0, config.RADIUS * 2, config.RADIUS * 2);
            clip = new Path();
            // Circular clip of radius RADIUS, its centre shifted 2 pixels inward on each axis.
            clip.addCircle(config.RADIUS + 2, config.RADIUS + 2, config.RADIUS, Path.Direction.CW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save(); // 必须保存上一次的画布
            // 剪出个圆形可见区域
            canvas.clipPath(clip);
            // 画放大镜内容图片的区域
            canvas.drawBitmap(layBitmap, srcRect, rect, mPaint);
            // 画放大镜边框
            canvas.drawBitmap(magnifierBitmap, 0, 0, mPaint);//画放大镜
            // The flag icon is drawn at a fixed spot, config.ploc across and 15 down, so a dragged
            // bulb still shows in the lens while its flag is left out of the snapshot.
            canvas.drawBitmap(flagBitmap, config.ploc, 15, mPaint);//画色标
        }
    }
    
    /**
     * Opens the magnifier popup at dstPoint relative to this view's left and top; it is posted
     * after a down and run directly by a move when the popup is not yet showing.
     */
    Runnable showZoom = new Runnable() {
        @Override
        public void run() {
            popup.showAtLocation(ZoomScene.this, Gravity.NO_GRAVITY, getLeft()
                    + dstPoint.x, getTop() + dstPoint.y);
        }
    };
    
    @Override
    protected void onDraw(Canvas c) 
    {
       	// Only the prepared layer is copied; all composing happens in drawLayout.
       	c.drawBitmap(resBitmap,0, 0, null);
    } 
    
    /**
     * Turns brightness 0 to 200 into the dial angle, finds its quadrant and the angle from the
     * horizontal there, then places the knob and redraws the layer. br*270/200 is integer division
     * before the float, e.g. br 100 gives 135, which falls in the third range: 90-(135-135) = 90,
     * so the knob sits Lay_Radius across and 0 down, the top of its circle.
     */
    public void SetAngle(int br)
    {
    	float angle=br*270/200;
    	int quar=0;
    	    if(angle<45)
    		{
    			angle=45-angle;
    			quar=1;
    		}
    		else if(angle<135)
    		{
    			angle=angle-45;
    			quar=2;
    		}
    		else if(angle<225)
    		{
    			angle=90-(angle-135);
    			quar=3;
    		}
    		else 
    		{
    			angle=angle-225;
    			quar=4;
    		}
    		

    		int offy=(int) (config.Lay_Radius*Math.sin(Math.PI*angle/180));
    		int offx=(int) (config.Lay_Radius*Math.cos(Math.PI*angle/180));
    		
    		if(quar==1)
    		{
    			brX=config.Lay_Radius-offx;
    			brY=config.Lay_Radius+offy;		
    		}
    		else if(quar==2)
    		{
    			brX=config.Lay_Radius-offx;
    			brY=config.Lay_Radius-offy;
    		}
    		else if(quar==3)
    		{
    			brX=config.Lay_Radius+offx;
    			brY=config.Lay_Radius-offy;	
    		}
    		else if(quar==4)
    		{
    			brX=config.Lay_Radius+offx;
    			brY=config.Lay_Radius+offy;	
    		}
    		
    		drawLayout(null);

    }
    
    /**
     * Snapshots the view and gives every bulb the pixel colour at its own point; the layer must be
     * drawn first, and a point outside the snapshot makes getPixel throw.
     */
    private void UpdateColor()
    {
	    layBitmap = getViewBitmap(this);
	    for(int i=0;i<config.SceneArray.size();i++)
        {	
	    	config.SceneArray.get(i).Color=layBitmap.getPixel(config.SceneArray.get(i).x, config.SceneArray.get(i).y);
        }
    }
    
    /**
     * Replaces the colour disc with the file at path, or with the built-in disc when path is null;
     * a missing file leaves everything unchanged. The new disc is scaled like the constructor's,
     * and then every bulb's colour is sampled again against it.
     */
    public void setbkground(String path)
    {
  	    if (path == null)
  	    {
	    	bg=BitmapFactory.decodeResource(getResources(), R.drawable.colordisc);
  	    } 
  	    else 
  	    {
  	    	File file = new File(path);
  	   	    if (!file.exists())
	    	{
	            return;
	    	}
			bg=BitmapFactory.decodeFile(path);
	    }
  	    bg = Bitmap.createScaledBitmap(bg,config.clr_width,config.clr_height, false);

  	    canvas.drawBitmap(resBitmap,0, 0, null);
  	    // Every flag is left out while the colours are sampled, so each bulb takes the colour
  	    // under it rather than its own icon's; then the flags are drawn again.
  	    ArrayList<Integer> all = new ArrayList<Integer>();
  	    for(int i=0;i<config.SceneArray.size();i++)
  	    	all.add(i);
  	    drawLayout(all);
		UpdateColor();
		drawLayout(null);
    }
    
    /**
     * Sends only the BLE_BTN_SCENE_BR code, with null for the other two arguments; it is called
     * after the touch handler changes bulb positions, colours or brightness.
     */
    private void SetSceneLight()
    {
        config.SendMsg(null, config.BLE_BTN_SCENE_BR, null);
    }
    
}
