/*
 * Draws a circular colour and brightness control into an off-screen bitmap and turns touches on it
 * into changes of the current light in config.lights. Each touch is sorted by its distance from
 * the centre into the centre switch button, the colour ring or the outer brightness arc.
 * ACTION_DOWN fixes the gesture in MOVE_STATE, ACTION_MOVE changes colour or brightness only for
 * that gesture, and ACTION_UP finishes it and resets the state. drawLayout repaints every layer
 * into resBitmap from brX, brY and the light's colour and br, and onDraw copies that bitmap to the
 * screen. Changes go out through config.SendMsg, and moveTimes throttles them while a finger
 * moves.
 */
package com.elnonia.delite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ZoomView extends View {
	private int STATE_NONE = 0;
	private int STATE_BTN = 1;
	private int STATE_COLOR = 2;
	private int STATE_BR = 3;
	/**
	 * Gesture fixed at ACTION_DOWN. ACTION_MOVE and ACTION_UP act on this gesture rather than on
	 * where the finger is now, and ACTION_UP sets it back to STATE_NONE.
	 */
	private int MOVE_STATE = STATE_NONE;
	private Bitmap colorbg = null;
	private Bitmap resBitmap = null;
	private Bitmap layBitmap = null;
	private Bitmap bg = null;
	private Bitmap colorbtn1 = null;
	private Bitmap colorbtn2 = null;
	private Bitmap point = null;
	/**
	 * Centre of the control, used in every distance and angle test on touches.
	 */
	private int rotX = config.lysize / 2;
	private int rotY = config.lysize / 2;

	/**
	 * Top-left of the brightness point bitmap. SetAngle and brightness drags set it; drawLayout
	 * and the ACTION_DOWN hit test read it.
	 */
	private int brX = 0;
	private int brY = 0;

	private int btnX = 0;
	private int btnY = 0;

	/**
	 * Move counter that throttles sends: a send happens when the value before incrementing is over
	 * 10. Starting at 8, the fourth counted move sends, since 8, 9 and 10 fail and 11 passes.
	 * After each reset to 0 a send takes twelve moves. Colour and brightness drags share the
	 * counter, and nothing resets it between gestures.
	 */
	private int moveTimes = 8;

	private Paint paint = new Paint();
	/**
	 * Draws into resBitmap, not onto the screen; every drawing call in this class goes through it.
	 */
	private Canvas canvas;
	private Rect srcRect;
	private Point dstPoint;

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Top-left corner that centres the 2*Btn_Radius square button images on the middle of the
		// view.
		btnX = config.lysize / 2 - config.Btn_Radius;
		btnY = config.lysize / 2 - config.Btn_Radius;

		bg = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.colordisc), config.clr_width,
				config.clr_height, false);
		colorbtn1 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.switchbtn1),
				config.Btn_Radius * 2, config.Btn_Radius * 2,
				false);
		colorbtn2 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.switchbtn2),
				config.Btn_Radius * 2, config.Btn_Radius * 2,
				false);
		colorbg = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.colorbg), config.lysize,
				config.lysize, false);
		point = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.point), config.Br_Radius,
				config.Br_Radius, false);

		srcRect = new Rect(0, 0, config.RADIUS * 2, config.RADIUS * 2);
		dstPoint = new Point(0, 0);

		// resBitmap and canvas must exist before drawLayout runs. drawLayout also needs
		// config.lights to hold index curBulb when the view is built.
		resBitmap = Bitmap.createBitmap(config.lysize, config.lysize,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(resBitmap);
		drawLayout();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Releases each decoded bitmap once and drops the reference, so a repeated detach skips
		// the ones already freed.
		if (bg != null && !bg.isRecycled()) {
			bg.recycle();
			bg = null;
		}
		if (colorbg != null && !colorbg.isRecycled()) {
			colorbg.recycle();
			colorbg = null;
		}
		if (colorbtn1 != null && !colorbtn1.isRecycled()) {
			colorbtn1.recycle();
			colorbtn1 = null;
		}
		if (colorbtn2 != null && !colorbtn2.isRecycled()) {
			colorbtn2.recycle();
			colorbtn2 = null;
		}
		if (point != null && !point.isRecycled()) {
			point.recycle();
			point = null;
		}
		if (resBitmap != null && !resBitmap.isRecycled()) {
			resBitmap.recycle();
			resBitmap = null;
		}
		System.gc();
		super.onDetachedFromWindow();
	}

	// 0: center switch button, 1: color ring, 2: outside (brightness ring)
	private int GetRange(int x, int y) {
		// The distance is truncated to an int before the comparisons, so a touch 12.9 pixels from
		// the centre counts as 12.
		int distance = (int) Math.sqrt((Math.pow(Math.abs(x - rotX), 2) + Math
				.pow(Math.abs(y - rotY), 2)));
		if (distance <= config.Btn_Radius) {
			return 0;
		} else if (distance > config.Btn_Radius
				&& distance < config.Rot_Radius) {
			return 1;
		} else {
			return 2;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		int range = GetRange(x, y);

		if (action == MotionEvent.ACTION_DOWN) {
			if (range == 0) {
				MOVE_STATE = STATE_BTN;
				// Pressed look: refills the centre disc with the light's colour and draws the
				// pressed image over it.
				paint.setColor(config.lights.get(config.curBulb).Color);
				canvas.drawCircle(config.lysize / 2, config.lysize / 2,
						config.Btn_Radius - 20, paint);
				canvas.drawBitmap(colorbtn2, btnX, btnY, null);

			} else if (range == 1) {
				MOVE_STATE = STATE_COLOR;
				// Takes a snapshot of the view so the picked colour is the pixel under the finger.
				// If no cache can be built, layBitmap keeps its previous value; with none yet the
				// colour stays as it is.
				getViewBitmap(this);
				if (layBitmap != null)
					config.lights.get(config.curBulb).Color = layBitmap.getPixel(x,
							y);
				SetLight();
			} else {
				// Only a touch inside the point image's square, edges excluded, starts a
				// brightness drag; any other outer touch just resends.
				if (x > brX && x < brX + config.Br_Radius && y > brY
						&& y < brY + config.Br_Radius) {
					MOVE_STATE = STATE_BR;

				}
				SetLight();
			}

		} else if (action == MotionEvent.ACTION_MOVE) {
			if (MOVE_STATE == STATE_COLOR) {
				// Leaving the ring ends handling of this move with no redraw and no invalidate.
				if (range != 1)
					return false;

				config.lights.get(config.curBulb).x = x;
				config.lights.get(config.curBulb).y = y;
				srcRect.offsetTo(x - config.RADIUS, y - config.RADIUS);
				dstPoint.set(x - config.RADIUS, y + config.RADIUS);

				// The colour is read again from the snapshot taken at ACTION_DOWN, so it reflects
				// the view as it looked when the drag began.
				if (moveTimes++ > 10) {
					moveTimes = 0;

					if (layBitmap != null)
						config.lights.get(config.curBulb).Color = layBitmap
								.getPixel(x, y);
					SetLight();
				}
				drawLayout();
			} else if (MOVE_STATE == STATE_BR) {
				int distance = (int) Math.sqrt((Math.pow(
						Math.abs(x - rotX), 2) + Math.pow(Math.abs(y - rotY), 2)));
				// angle is the finger's angle from the horizontal through the centre, 0 to 90
				// degrees in every quadrant. offx and offy place the point at Lay_Radius along
				// that direction.
				float angle = (float) (Math.asin((float) (Math.abs(y - rotY))
						/ (float) distance) * 180.0 / Math.PI);

				int offy = (int) (config.Lay_Radius * Math.sin(angle * Math.PI
						/ 180.0));
				int offx = (int) (config.Lay_Radius * Math.cos(angle * Math.PI
						/ 180.0));

				// Maps the quadrant onto a 0 to 270 degree sweep: lower left gives 0 to 45, upper
				// left 45 to 135, upper right 135 to 225 and lower right 225 to 270. Below the
				// centre only angles up to 45 degrees are accepted, which leaves the bottom
				// quarter dead. A finger straight above the centre takes the upper-left branch
				// with 90, giving 135.
				if (x > rotX) {
					if (y > rotY) {
						if (angle > 45)
							return false;
						brX = config.Lay_Radius + offx;
						brY = config.Lay_Radius + offy;
						angle = angle + 225;
					} else {
						brX = config.Lay_Radius + offx;
						brY = config.Lay_Radius - offy;
						angle = 225 - angle;
					}
				} else if (y > rotY) {
					if (angle > 45)
						return false;
					brX = config.Lay_Radius - offx;
					brY = config.Lay_Radius + offy;
					angle = 45 - angle;
				} else {
					brX = config.Lay_Radius - offx;
					brY = config.Lay_Radius - offy;
					angle = angle + 45;
				}

				// Scales the sweep to br 0 to 200; straight up, at 135 degrees, gives 135*200/270
				// = 100.
				config.lights.get(config.curBulb).br = ((int) angle * 200) / 270;
				drawLayout();

				if (moveTimes++ > 10) {
					moveTimes = 0;
					SetLight();
				}

			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (MOVE_STATE == STATE_BTN) {
				// A tap on the centre button toggles the light between off (br 0) and full (br
				// 200), and SetAngle moves the brightness point to match.
				if (config.lights.get(config.curBulb).br == 0) {
					config.lights.get(config.curBulb).br = 200;
					paint.setColor(config.lights.get(config.curBulb).Color);

				} else {
					config.lights.get(config.curBulb).br = 0;
					paint.setColor(0x00222222);
				}

				SetAngle(config.lights.get(config.curBulb).br);
				canvas.drawCircle(config.lysize / 2, config.lysize / 2,
						config.Btn_Radius - 20, paint);
				canvas.drawBitmap(colorbtn1, btnX, btnY, null);

				// The switch message carries byte 0; br has already changed above.
				config.SendMsg(null, config.BLE_BTN_SWITCH, (byte) 0);
			} else if (MOVE_STATE == STATE_BR) {
				SetLight();
			} else if (MOVE_STATE == STATE_COLOR) {
				drawLayout();
				SetLight();
			}
			MOVE_STATE = STATE_NONE;
		}
		// Every handled event ends with a redraw. Returning true keeps the rest of the gesture's
		// events coming to this view.
		invalidate();
		return true;
	}

	private void drawLayout() {
		// Fills the whole bitmap with whatever colour paint holds from the previous draw. It then
		// stacks the colour disc, the ring overlay, the brightness point and the centre disc, and
		// that order decides which layer covers which.
		canvas.drawPaint(paint);
		canvas.drawBitmap(bg, config.clrX, config.clrY, null);
		canvas.drawBitmap(colorbg, 0, 0, null);
		canvas.drawBitmap(point, brX, brY, null);

		// An off light (br 0) shows the centre disc in 0x00222222 instead of its colour.
		if (config.lights.get(config.curBulb).br != 0) {
			paint.setColor(config.lights.get(config.curBulb).Color);

		} else {
			paint.setColor(0x00222222);
		}
		canvas.drawCircle(config.lysize / 2, config.lysize / 2,
				config.Btn_Radius - 20, paint);
		// The centre button shows pressed while a press on it lasts.
		canvas.drawBitmap(MOVE_STATE == STATE_BTN ? colorbtn2 : colorbtn1, btnX, btnY, null);
	}

	/**
	 * Copies the view's drawing cache into layBitmap so colour picks read the pixels shown on
	 * screen. Caching is forced on and the cache background cleared for the capture, then both
	 * settings are restored. A non-zero background colour first discards the old cache so it is
	 * rebuilt.
	 */
	private Bitmap getViewBitmap(View v) {

		v.clearFocus();
		v.setPressed(false);

		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);

		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		if (cacheBitmap == null) {
			return null;
		}

		// The copy is kept because the cache itself is destroyed next.
		layBitmap = Bitmap.createBitmap(cacheBitmap);
		// 释放资源
		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);
		return layBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawLayout();
		canvas.drawBitmap(resBitmap, 0, 0, null);
	}

	public void SetAngle(int br) {
		// Inverse of the brightness drag mapping: br 0 to 200 becomes 0 to 270 degrees, then a
		// quadrant and an angle from the horizontal. The product is integer arithmetic, so br 101
		// gives 27270/200 = 136.
		float angle = br * 270 / 200;
		float angle1 = 0;
		int n = 0;
		int offy = 0;
		int offx = 0;
		if (angle < 45) {// 1象限
			n = 1;
			angle1 = 45 - angle;
		} else if (angle < 135) {
			n = 2;
			angle1 = angle - 45;
		} else if (angle < 225) {
			n = 3;
			angle1 = 90 - (angle - 135);
		} else {
			n = 4;
			angle1 = angle - 225;
		}
		offy = (int) (config.Lay_Radius * Math.sin(angle1 * Math.PI / 180.0));
		offx = (int) (config.Lay_Radius * Math.cos(angle1 * Math.PI / 180.0));
		// Example: br 100 gives 135 degrees, quadrant 3 and angle1 90. offx 0 and offy Lay_Radius
		// then put the point at (Lay_Radius, 0), the top. br 0 lands lower left and br 200 lower
		// right.
		if (n == 1) {
			brX = config.Lay_Radius - offx;
			brY = config.Lay_Radius + offy;
		} else if (n == 2) {
			brX = config.Lay_Radius - offx;
			brY = config.Lay_Radius - offy;
		} else if (n == 3) {
			brX = config.Lay_Radius + offx;
			brY = config.Lay_Radius - offy;
		} else if (n == 4) {
			brX = config.Lay_Radius + offx;
			brY = config.Lay_Radius + offy;
		}

		drawLayout();
	}

	/**
	 * Passes no value of its own; callers store colour and br on config.lights before calling.
	 */
	private void SetLight() {
		config.SendMsg(null, config.BLE_BTN_BR, null);
	}
}
