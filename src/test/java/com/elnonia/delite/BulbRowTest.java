/*
 * Checks the controls on the first row of the Lights tab list for one bulb: the seek bar and the
 * on/off switch change the bulb's brightness, and the four buttons each start their own screen.
 * openFromRow is shared with the other tests as their way to reach those screens.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.Bulb;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class BulbRowTest {
	private final Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
	private final Phone phone = new Phone();

	/** Taps a button on the first bulb row and launches the screen it opens. */
	static <T extends Activity> T openFromRow(Phone phone, int button) {
		((ListView) phone.lights.findViewById(R.id.lightlist)).getChildAt(0).findViewById(button).performClick();
		phone.run(50);
		return phone.next();
	}

	@Test
	public void sliderAndSwitchSetTheBulbAndTheButtonsOpenItsScreens() {
		phone.start(desk);
		phone.run(1000);
		View row = ((ListView) phone.lights.findViewById(R.id.lightlist)).getChildAt(0);
		SeekBar bar = row.findViewById(R.id.seekbr);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// Calls start and stop tracking around setProgress the way a finger drag would, because a
		// bare setProgress does not call the tracking callbacks.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(120);
		drag.onStopTrackingTouch(bar);
		phone.run(100);
		assertEquals(120, desk.brightness);
		// The first click turns the bulb off (brightness 0); the second turns it back on at 200,
		// not at the 120 just set with the slider.
		row.findViewById(R.id.switchlight).performClick();
		phone.run(100);
		assertEquals(0, desk.brightness);
		row.findViewById(R.id.switchlight).performClick();
		phone.run(100);
		assertEquals(200, desk.brightness);

		// Buttons and expected screens pair by index, and each click is checked against the next
		// started activity in turn.
		int[] buttons = { R.id.colorbtn, R.id.rulebtn, R.id.timebtn, R.id.cfgbtn };
		Class<?>[] screens = { colordisc.class, rulelistActivity.class, timerActivity.class, editActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			row.findViewById(buttons[i]).performClick();
			phone.run(50);
			assertEquals(screens[i].getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
					.getComponent().getClassName());
		}
	}
}
