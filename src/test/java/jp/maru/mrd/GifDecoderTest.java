/*
 * Decodes GIF files from the test resources and compares their pixels. R, G, B and W are opaque
 * colours, L comes from a local colour table, and T = 0 is a pixel that disposal cleared.
 */
package jp.maru.mrd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {
	static final int R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff, W = 0xffffffff, L = 0xff123456, T = 0;

	static byte[] bytes(String name) throws Exception {
		InputStream in = GifDecoderTest.class.getResourceAsStream("/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Reads the resource until read returns no more bytes.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	/**
	 * compose.gif, 4x4: an interlaced frame of red/green/blue/white rows; a 2x2 frame with a
	 * transparent pixel, disposed to background; a 1x1 frame disposed to previous; a 1x1 frame with
	 * a local colour table. NETSCAPE2.0 loop count 3.
	 */
	@Test
	public void composesFramesWithTransparencyDisposalInterlaceAndLocalTable() throws Exception {
		GifDecoder d = new GifDecoder();
		assertEquals(0, d.read(new ByteArrayInputStream(bytes("compose.gif"))));
		assertEquals(4, d.getFrameCount());
		assertEquals(3, d.getLoopCount());
		// The fourth delay is 0 because the control fields reset after each image.
		assertEquals(Arrays.asList(100, 200, 300, 0),
				Arrays.asList(d.getDelay(0), d.getDelay(1), d.getDelay(2), d.getDelay(3)));
		assertArrayEquals(new int[] {R, R, R, R, G, G, G, G, B, B, B, B, W, W, W, W}, pixels(d.getFrame(0)));
		// The 2x2 frame at (1,1) paints R except its top-right pixel, which is transparent, so G
		// from frame 0 stays at index 6.
		assertArrayEquals(new int[] {R, R, R, R, G, R, G, G, B, R, R, B, W, W, W, W}, pixels(d.getFrame(1)));
		// Frame 1's rectangle is cleared to T by its disposal, and a 1x1 B is drawn at the top
		// left.
		assertArrayEquals(new int[] {B, R, R, R, G, T, T, G, B, T, T, B, W, W, W, W}, pixels(d.getFrame(2)));
		// Frame 2 is disposed to previous, so index 0 is R again; the last pixel is L from the
		// local table.
		assertArrayEquals(new int[] {R, R, R, R, G, T, T, G, B, T, T, B, W, W, W, L}, pixels(d.getFrame(3)));
		assertEquals(Bitmap.Config.ARGB_8888, d.getFrame(0).getConfig());
	}

	/** stripes.gif: one 40x40 frame long enough for the LZW code size to grow to 12 bits. */
	@Test
	public void decodesGrowingCodeSizes() throws Exception {
		GifDecoder d = new GifDecoder();
		assertEquals(0, d.read(new ByteArrayInputStream(bytes("stripes.gif"))));
		int[] colors = {R, G, B, W};
		int[] expected = new int[40 * 40];
		for (int i = 0; i < expected.length; i++) {
			// The stripe pattern: the colour index is (7 * column + 3 * row) mod 4.
			expected[i] = colors[((i % 40) * 7 + (i / 40) * 3) % 4];
		}
		assertArrayEquals(expected, pixels(d.getFrame(0)));
		// The stream has no NETSCAPE2.0 block, so the default of 1 is returned.
		assertEquals(1, d.getLoopCount());
	}

	@Test
	public void refusesTruncatedAndNonGifStreams() throws Exception {
		byte[] gif = bytes("compose.gif");
		// A stream cut short by 12 bytes, a file that is not a GIF, and a null stream all fail.
		assertNotEquals(0, new GifDecoder().read(new ByteArrayInputStream(Arrays.copyOf(gif, gif.length - 12))));
		assertNotEquals(0, new GifDecoder().read(new ByteArrayInputStream(bytes("robolectric.properties"))));
		assertNotEquals(0, new GifDecoder().read(null));
	}
}
