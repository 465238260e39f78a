/*
 * Tests the colour screen, colordisc, opened from a bulb row: the red, blue and white buttons, a
 * tap on the colour ring, a tap on the centre, and dragging the brightness marker along its arc.
 * Touches go straight to the imagecolorbg view through dispatchTouchEvent. Their coordinates come
 * from config.lysize and config.Lay_Radius, so the tests follow the layout sizes the app computes.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stubs.Bulb;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColourTest {
	private final Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
	private final Phone phone = new Phone();

	private colordisc openDisc() {
		phone.start(desk);
		phone.run(1000);
		return BulbRowTest.openFromRow(phone, R.id.colorbtn);
	}

	static void touch(View view, int action, int x, int y) {
		// Down time, event time and meta state are all zero, and each call obtains a new event.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void buttonsRingAndCentreSetTheBulbsColourAndBrightness() {
		colordisc disc = openDisc();
		disc.OnClickR(null);
		phone.run(100);
		assertEquals(Color.RED, desk.color);
		disc.OnClickB(null);
		phone.run(100);
		assertEquals(Color.BLUE, desk.color);

		View zoom = disc.findViewById(R.id.imagecolorbg);
		// the ring shows the colour disc: its placeholder is one red
		touch(zoom, MotionEvent.ACTION_DOWN, config.lysize / 2, config.lysize / 2 - 130);
		touch(zoom, MotionEvent.ACTION_UP, config.lysize / 2, config.lysize / 2 - 130);
		phone.run(100);
		assertEquals(0xFFE74C3C, desk.color);
		// A tap at the exact centre switches the bulb off (brightness 0); OnWhite then sets white
		// and also brings brightness back to 200.
		touch(zoom, MotionEvent.ACTION_DOWN, config.lysize / 2, config.lysize / 2);
		touch(zoom, MotionEvent.ACTION_UP, config.lysize / 2, config.lysize / 2);
		phone.run(100);
		assertEquals(0, desk.brightness);
		disc.OnWhite(null);
		phone.run(100);
		assertEquals(Color.WHITE, desk.color);
		assertEquals(200, desk.brightness);
	}

	@Test
	public void theBrightnessMarkerSitsWhereSetAngleSaysAndDraggingItAlongTheArcSetsBrightness() {
		desk.brightness = 0;
		colordisc disc = openDisc();
		View zoom = disc.findViewById(R.id.imagecolorbg);
		// br 0 puts the marker at the lower left end of the arc: a press there takes it
		int corner = config.Lay_Radius - (int) (config.Lay_Radius * Math.cos(Math.PI / 4));
		int bottom = config.Lay_Radius + (int) (config.Lay_Radius * Math.sin(Math.PI / 4));
		touch(zoom, MotionEvent.ACTION_DOWN, corner + 5, bottom + 5);
		// straight up from the centre is the middle of the 270 degree arc: brightness 100
		touch(zoom, MotionEvent.ACTION_MOVE, config.lysize / 2 - 1, 20);
		touch(zoom, MotionEvent.ACTION_UP, config.lysize / 2 - 1, 20);
		phone.run(100);
		assertEquals(100, desk.brightness);
		// a press away from the marker moves nothing
		touch(zoom, MotionEvent.ACTION_DOWN, corner + 5, bottom + 5);
		// The first drag left the marker at the top of the arc, so a press at the old corner
		// misses it, and the move to the left edge leaves brightness at 100.
		touch(zoom, MotionEvent.ACTION_MOVE, 5, config.lysize / 2);
		touch(zoom, MotionEvent.ACTION_UP, 5, config.lysize / 2);
		phone.run(100);
		assertEquals(100, desk.brightness);
	}
}
