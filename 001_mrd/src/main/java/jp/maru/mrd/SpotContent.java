/*
 * Holds a spot ad's text fields, expand link, effect flag and key, together with its animation
 * frames and the logic that picks the frame to show for an elapsed time. addImage stores each
 * bitmap with a cumulative end time and grows both arrays together; imageIndexForDelay uses the
 * end time of the last frame it considers as the cycle length, looks at no more than 20 frames,
 * and holds the last frame once the loop count is passed.
 */
package jp.maru.mrd;

import android.graphics.Bitmap;

/** スポット広告を表すクラス
 *
 */
public class SpotContent {

	protected SpotContent() {
	}

	protected void setTitle(String title) {
		this._title = title;
    }
	
	public String getTitle() {
		return this._title;
	}

	protected void setExpandAltText(String expandAltText) {
		this._expandAltText = expandAltText;
	}


	public String getExpandAltText() {
		return this._expandAltText;
	}

	protected void setExpandURL(String expandURL) {
		this._expandURL = expandURL;
	}


	public String getExpandURL() {
		return this._expandURL;
	}

	protected void setHasEffect(boolean hasEffect) {
		this._hasEffect = hasEffect;
	}

	public boolean getHasEffect() {
		return this._hasEffect;
	}

	protected void setKey(String key) {
		this._key = key;
	}

	public String getKey() {
		return this._key;
	}
	
	public Bitmap getImage() {
		// Returns the first frame, or null when no frame has been added.
		return (this._numImages > 0) ? this.getImageAt(0) : null;
	}
	
	public String toString() {
		final String s = super.toString();
		return new StringBuilder(s).append("{title:'").append(this._title).append("'}").toString();
	}

	private String _title;
	private String _expandAltText;
	private String _expandURL;
	private boolean _hasEffect;
	private String _key;
	
	
	private Bitmap _images[] = new Bitmap[1];
	/**
	 * Cumulative end times in milliseconds: the first is at least 100 and each later one at least
	 * 100 above the previous.
	 */
	private int _delays[] = new int[1];
	private int _numImages = 0;
	/**
	 * Zero or less makes imageIndexForDelay cycle without end.
	 */
	private int _loopCount = 0;

	/**
	 * Frames past this count stay stored, but imageIndexForDelay never returns them.
	 */
	static final int _GIF_ANIMATION_MAX_FRAME_COUNT = 20;

	protected void setLoopCount(final int loopCount) {
		this._loopCount = loopCount;
	}
	
	public int getLoopCount() {
		return this._loopCount;
	}
	
	synchronized void addImage(final Bitmap image, final int delay) {
		if (image == null) {
			throw new IllegalArgumentException(
					"Null was passed to addImage()");
		}
		// Grows both arrays to count + 5 at once, so indexes in the two arrays stay matched.
		if (this._images.length < this._numImages + 1) {
			final Bitmap images_new[] = new Bitmap[this._numImages + 5];
			System.arraycopy(this._images, 0, images_new, 0, this._numImages);
			this._images = images_new;
			final int delays_new[] = new int[this._numImages + 5];
			System.arraycopy(this._delays, 0, delays_new, 0, this._numImages);
			this._delays = delays_new;
		}
		this._images[this._numImages] = image;
		int d = delay;
		if (this._numImages > 0) { // ２枚目以降
			// Example: previous end 300 and given delay 320 are stored as 400.
			if (d - this._delays[this._numImages - 1] < 100) {
				d =  this._delays[this._numImages - 1] + 100;
			}
		} else { // 1枚目
			// The first frame gets at least 100 ms, so a delay of 0 is stored as 100.
			if (d < 100) {
				d = 100;
			}
		}

		this._delays[this._numImages] = d;

		this._numImages++;
	}

	public int getImageCount() {
		return this._numImages;
	}

	public Bitmap getImageAt(final int index) {
		if (index < this._numImages && index >= 0) {
			return this._images[index];
		}
		throw new IndexOutOfBoundsException("wrong index:" + index);
	}

	public int getDelayAt(final int index) {
		if (index < this._numImages && index >= 0) {
			return this._delays[index];
		}
		throw new IndexOutOfBoundsException("wrong index:" + index);
	}
	
	public int imageIndexForDelay(int delay) {
		int maxI = this._numImages - 1;
		if (maxI < 0) {
			// With no frames this returns 0, though getImageAt(0) would throw.
			return 0;
		}
		if(this._numImages > SpotContent._GIF_ANIMATION_MAX_FRAME_COUNT){
			maxI = SpotContent._GIF_ANIMATION_MAX_FRAME_COUNT - 1;
		}
		
		int frameTime = this._delays[maxI];
		// With end times [100, 200, 300], delay 750 gives loops 2; with loop count 1 that is past
		// the limit, so the last frame is returned.
		int loops = delay/frameTime;
		
		int loopCount = this.getLoopCount();
		
		// ループ回数を超えたら最終フレームで止める
		if (loops > loopCount && (loopCount > 0)) {
			return maxI;
		}
		
		// Offset within the current cycle: delay 750 leaves 150, whose first larger end time, 200,
		// gives index 1.
		int nextFrameTime = delay - (frameTime*loops);
		for (int i=0;i<=maxI;i++) {
			// The offset is always below the last end time, so this loop returns before reaching
			// the final return for non-negative delays.
			if (nextFrameTime < this._delays[i]) {
				return i;
			}
		}
		return maxI;
	}
}
