/*
 * Checks two controls helpers under Robolectric's paused main looper: the formatter's
 * minutes-and-seconds text, and a timer whose ticks the test counts while it moves the looper's
 * clock by set amounts.
 */
package com.zalrerel.Elissa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The controls' time text and the blinking of the current time.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsHelpersTest {
	private int ticks;

	@Test
	public void timesAreMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 5999 ms gives 0:05, so the seconds are cut off, not rounded.
		assertEquals("0:05", TimeFormatter.format(5999));
		assertEquals("1:23", TimeFormatter.format(83000));
		// 4500000 ms is 75 minutes; the minutes are not carried into hours.
		assertEquals("75:00", TimeFormatter.format(4500000));
	}

	@Test
	public void blinkTicksEveryHalfSecondUntilStoppedAndStartsOnce() {
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				ticks++;
			}
		});
		timer.start();
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		timer.start();
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		// The first start was at 0 ms and the second at 250 ms; by 1000 ms one stream ticks at 500
		// and 1000, giving 2, and a second stream would add more.
		assertEquals("a second start adds no second tick stream", 2, ticks);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(4, ticks);
		timer.stop();
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertEquals(4, ticks);
		timer.start();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// After the stop, a new start ticks again after half a second: 500 ms adds the fifth.
		assertEquals(5, ticks);
	}
}
