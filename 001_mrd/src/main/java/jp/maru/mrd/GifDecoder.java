/*
 * Turns a GIF87a/GIF89a byte stream into a list of full-screen ARGB_8888 bitmaps, each with a
 * delay in milliseconds, plus the NETSCAPE2.0 loop count. read wraps the stream and runs
 * readContents, which reads the header and the optional global colour table, then walks the
 * blocks. Extensions set the pending delay, transparency and disposal for the next image, and they
 * set the loop count. Each image is LZW-decoded by decodeImageData and painted onto the shared
 * _screen array, and a copy of that array becomes the frame's bitmap. Before the next image is
 * painted, the previous frame's disposal is applied to _screen, and the pending control fields are
 * reset after each image.
 */
package jp.maru.mrd;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF87a / GIF89a stream into frames of the whole logical screen, each composed as it
 * is shown (graphic control extension: delay, transparent index, disposal), as ARGB_8888 bitmaps.
 */
class GifDecoder {
	/**
	 * Return codes of read; the tests compare success with 0.
	 */
	static final int STATUS_OK = 0;
	static final int STATUS_FORMAT_ERROR = 1;
	static final int STATUS_OPEN_ERROR = 2;

	/**
	 * 4096 codes is the 12-bit LZW limit; it sizes the prefix, suffix and stack tables.
	 */
	private static final int MAX_CODES = 4096;

	private InputStream _in;
	private int _width;
	private int _height;
	private int[] _globalTable;
	/**
	 * The logical screen, row-major, _width * _height pixels, carried from frame to frame; it
	 * starts all 0, which is transparent black.
	 */
	private int[] _screen;
	private int _loopCount = 1;

	// graphic control extension of the next image
	private int _delay = 0;
	/**
	 * -1 means no transparent colour; pixel indices are 0 to 255, so -1 never matches one.
	 */
	private int _transIndex = -1;
	/**
	 * Disposal method from bits 2 to 4 of the control byte: 2 clears the frame's rectangle to 0, 3
	 * puts back the screen as it was before the frame, and any other value leaves the screen as
	 * drawn.
	 */
	private int _dispose = 0;

	// the previous frame, for its disposal
	private int _lastDispose = 0;
	private int _lastX, _lastY, _lastW, _lastH;
	/**
	 * Copy of _screen taken just before a disposal-3 frame is painted.
	 */
	private int[] _restore;

	private final ArrayList<Bitmap> _frames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> _delays = new ArrayList<Integer>();

	/**
	 * @return STATUS_OK when the stream was decoded, else STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR
	 */
	int read(InputStream is) {
		if (is == null) {
			return STATUS_OPEN_ERROR;
		}
		_in = (is instanceof BufferedInputStream) ? is : new BufferedInputStream(is);
		try {
			return readContents();
		} catch (EOFException e) {
			return STATUS_FORMAT_ERROR;
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		} finally {
			try { is.close(); } catch (IOException e) {}
		}
	}

	int getFrameCount() {
		return _frames.size();
	}

	Bitmap getFrame(int n) {
		return (n >= 0 && n < _frames.size()) ? _frames.get(n) : null;
	}

	/** @return the frame's delay in milliseconds, -1 when there is no such frame */
	int getDelay(int n) {
		return (n >= 0 && n < _delays.size()) ? _delays.get(n) : -1;
	}

	/** @return the NETSCAPE2.0 loop count, 0 = forever; 1 when the stream names none */
	int getLoopCount() {
		return _loopCount;
	}

	private int readContents() throws IOException {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char) readByte();
		}
		if (!id.equals("GIF87a") && !id.equals("GIF89a")) {
			return STATUS_FORMAT_ERROR;
		}
		_width = readShort();
		_height = readShort();
		int packed = readByte();
		readByte(); // background colour index
		readByte(); // pixel aspect ratio
		if ((packed & 0x80) != 0) {
			// Bit 7 flags a global table, and the low three bits give its size as 2 << n entries:
			// n = 1 gives 4 entries, n = 7 gives 256.
			_globalTable = readColorTable(2 << (packed & 7));
		}
		_screen = new int[_width * _height];

		// 0x2C starts an image, 0x21 an extension and 0x3B ends the stream; any other byte, or a
		// trailer with no frames decoded, is a format error.
		for (;;) {
			int code = readByte();
			if (code == 0x2C) {
				if (!readImage()) {
					return STATUS_FORMAT_ERROR;
				}
			} else if (code == 0x21) {
				readExtension();
			} else if (code == 0x3B) {
				return _frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
			} else {
				return STATUS_FORMAT_ERROR;
			}
		}
	}

	private void readExtension() throws IOException {
		int label = readByte();
		if (label == 0xF9) {
			readByte(); // block size, 4
			int packed = readByte();
			_dispose = (packed >> 2) & 7;
			// The delay is stored in hundredths of a second: 10 becomes 100 ms.
			_delay = readShort() * 10;
			int trans = readByte();
			_transIndex = (packed & 1) != 0 ? trans : -1;
			readByte(); // block terminator
		} else if (label == 0xFF) {
			byte[] app = readBlock();
			if (new String(app, "ISO-8859-1").equals("NETSCAPE2.0")) {
				for (byte[] sub = readBlock(); sub.length > 0; sub = readBlock()) {
					// Sub-block 1 holds the loop count little-endian: bytes 1, 3, 0 give 3.
					if (sub.length >= 3 && sub[0] == 1) {
						_loopCount = (sub[1] & 0xff) | ((sub[2] & 0xff) << 8);
					}
				}
			} else {
				skipBlocks();
			}
		} else {
			skipBlocks();
		}
	}

	private boolean readImage() throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = readByte();
		boolean interlace = (packed & 0x40) != 0;
		// A local table replaces the global one; with neither, the image fails.
		int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : _globalTable;
		if (table == null) {
			return false;
		}
		byte[] pixels = new byte[iw * ih];
		int decoded = decodeImageData(pixels);
		if (decoded < 0) {
			return false;
		}

		// The previous frame is disposed first, so a disposal-3 snapshot holds the screen as it is
		// just before this frame is painted.
		disposeLastFrame();
		if (_dispose == 3) {
			_restore = _screen.clone();
		}
		for (int n = 0; n < decoded; n++) {
			int row = n / iw;
			int y = iy + (interlace ? interlacedRow(row, ih) : row);
			int x = ix + n % iw;
			int index = pixels[n] & 0xff;
			// Off-screen pixels, the transparent index and indices past the table are skipped, so
			// the screen keeps whatever was under them.
			if (x >= _width || y >= _height || index == _transIndex || index >= table.length) {
				continue;
			}
			_screen[y * _width + x] = table[index];
		}
		_frames.add(Bitmap.createBitmap(_screen.clone(), _width, _height, Bitmap.Config.ARGB_8888));
		_delays.add(_delay);

		// Remember this frame's rectangle and disposal for the next image, and reset the control
		// fields so an image without its own extension gets delay 0, no transparency and no
		// disposal.
		_lastDispose = _dispose;
		_lastX = ix;
		_lastY = iy;
		_lastW = iw;
		_lastH = ih;
		_delay = 0;
		_transIndex = -1;
		_dispose = 0;
		return true;
	}

	/** Applies the previous frame's disposal to the screen before the next frame is drawn. */
	private void disposeLastFrame() {
		if (_lastDispose == 2) {
			for (int y = _lastY; y < _lastY + _lastH && y < _height; y++) {
				for (int x = _lastX; x < _lastX + _lastW && x < _width; x++) {
					_screen[y * _width + x] = 0;
				}
			}
		} else if (_lastDispose == 3 && _restore != null) {
			_screen = _restore;
		}
		_restore = null;
	}

	/** Row in the image for the n-th row of an interlaced stream (passes 8/0, 8/4, 4/2, 2/1). */
	private static int interlacedRow(int n, int height) {
		// Height 4 traced: pass one yields row 0, pass two none, pass three row 2, pass four rows
		// 1 and 3, so n = 0..3 maps to 0, 2, 1, 3; an n beyond all passes returns height.
		int[] starts = {0, 4, 2, 1};
		int[] steps = {8, 8, 4, 2};
		for (int pass = 0; pass < 4; pass++) {
			int rows = (height - starts[pass] + steps[pass] - 1) / steps[pass];
			if (n < rows) {
				return starts[pass] + n * steps[pass];
			}
			n -= rows;
		}
		return height;
	}

	/**
	 * LZW-decodes the image data into colour indices.
	 * @return how many pixels were decoded, -1 on a malformed code
	 */
	private int decodeImageData(byte[] pixels) throws IOException {
		int minCodeSize = readByte();
		if (minCodeSize < 1 || minCodeSize > 11) {
			return -1;
		}
		byte[] data = readSubBlocks();
		// With minCodeSize 2: clear is 4, end is 5, the first free code is 6, and codes start 3
		// bits wide.
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		int codeSize = minCodeSize + 1;
		int codeMask = (1 << codeSize) - 1;
		int next = clear + 2;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int old = -1;
		byte first = 0;
		int datum = 0;
		int bits = 0;
		int pos = 0;
		int out = 0;
		while (out < pixels.length) {
			// Codes are packed least-significant bit first; whole bytes are added until a full
			// code is present, and if the data runs out the output stops with what was decoded.
			while (bits < codeSize && pos < data.length) {
				datum |= (data[pos++] & 0xff) << bits;
				bits += 8;
			}
			if (bits < codeSize) {
				break;
			}
			int code = datum & codeMask;
			datum >>>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				codeMask = (1 << codeSize) - 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			// The first code after a clear must be a root, which is output as itself.
			if (old == -1) {
				if (code > clear) {
					return -1;
				}
				first = suffix[code];
				pixels[out++] = first;
				old = code;
				continue;
			}
			if (code > next) {
				return -1;
			}
			int in = code;
			int sp = 0;
			// A code equal to next is not yet in the table: its string is old's string plus old's
			// first byte.
			if (code == next) {
				stack[sp++] = first;
				code = old;
			}
			// The prefix chain yields the string backwards onto the stack, and popping it writes
			// it in order.
			while (code > clear) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code];
			stack[sp++] = first;
			if (next < MAX_CODES) {
				prefix[next] = (short) old;
				suffix[next] = first;
				next++;
				// The code width grows when next fills the current width: at width 3, next
				// reaching 8 makes it 4. The table stops growing at 4096 until a clear code.
				if ((next & codeMask) == 0 && next < MAX_CODES) {
					codeSize++;
					codeMask = (1 << codeSize) - 1;
				}
			}
			old = in;
			while (sp > 0 && out < pixels.length) {
				pixels[out++] = stack[--sp];
			}
		}
		return out;
	}

	private int[] readColorTable(int size) throws IOException {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			int r = readByte();
			int g = readByte();
			int b = readByte();
			table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		return table;
	}

	private byte[] readSubBlocks() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] block = readBlock(); block.length > 0; block = readBlock()) {
			out.write(block);
		}
		return out.toByteArray();
	}

	private void skipBlocks() throws IOException {
		while (readBlock().length > 0) {
		}
	}

	private byte[] readBlock() throws IOException {
		// Each sub-block is a length byte followed by that many bytes; read may return fewer, so
		// it loops, and a zero length marks the end.
		byte[] block = new byte[readByte()];
		int n = 0;
		while (n < block.length) {
			int count = _in.read(block, n, block.length - n);
			if (count < 0) {
				throw new EOFException();
			}
			n += count;
		}
		return block;
	}

	private int readShort() throws IOException {
		return readByte() | (readByte() << 8);
	}

	private int readByte() throws IOException {
		int b = _in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
