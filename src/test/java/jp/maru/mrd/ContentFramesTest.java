/*
 * Checks the frame timing of IconContent and SpotContent with 1x1 bitmaps.
 */
package jp.maru.mrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame timing that icon and spot animations rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContentFramesTest {
	static final Bitmap FRAME = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

	@Test
	public void iconDelaysAreCumulativeAtLeast100msApartAndLoopsHoldTheLastFrame() {
		IconContent c = new IconContent();
		assertEquals(0, c.imageIndexForDelay(50));
		c.addImage(FRAME, 50);
		c.addImage(FRAME, 120);
		c.addImage(FRAME, 400);
		// Traced from the asserts: 50 is raised to 100, 120 to 200 (100 after the previous frame),
		// and 400 stays 400.
		assertEquals(100, c.getDelayAt(0));
		assertEquals(200, c.getDelayAt(1));
		assertEquals(400, c.getDelayAt(2));
		assertEquals(0, c.imageIndexForDelay(50));
		// Without a loop count the cycle of 400 repeats: 950 mod 400 is 150, which falls in frame
		// 1's span of 100 to 200.
		assertEquals(1, c.imageIndexForDelay(950));
		assertEquals(2, c.imageIndexForDelay(399));
		c.setLoopCount(2);
		assertEquals(1, c.imageIndexForDelay(950));
		// With two loops the animation ends at 800 ms, so 1250 holds the last frame.
		assertEquals(2, c.imageIndexForDelay(1250));
		try {
			c.getImageAt(3);
			fail("frame 3 of 3");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void spotAnimationUsesUpTo20Frames() {
		SpotContent c = new SpotContent();
		assertEquals(0, c.imageIndexForDelay(50));
		for (int i = 1; i <= 25; i++) {
			c.addImage(FRAME, i * 100);
		}
		// Of the 25 frames only 20 count: the cycle ends at 2000, so 1999 is frame 19 and 2000
		// wraps to 0.
		assertEquals(19, c.imageIndexForDelay(1999));
		assertEquals(0, c.imageIndexForDelay(2000));
		try {
			c.getDelayAt(25);
			fail("frame 25 of 25");
		} catch (IndexOutOfBoundsException expected) {
		}
	}
}
