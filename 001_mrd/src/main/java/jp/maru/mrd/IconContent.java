/*
 * Holds an icon's title and its animation frames, and maps elapsed time to the frame to show.
 * addImage stores each bitmap with a cumulative end time and grows both arrays together;
 * imageIndexForDelay treats the end time of the last frame it considers as the cycle length, looks
 * at no more than 10 frames, and stops on the last one once the loop count is passed.
 */
package jp.maru.mrd;

import android.graphics.Bitmap;

/** アイコンを表すクラス
 *
 */
public class IconContent {

	protected IconContent() {
	}

	protected void setTitle(String title) {
		this._title = title;
    }
     
	public String getTitle() {
		return this._title;
	}

	public Bitmap getIcon() {
		return (this._numImages > 0 ) ? this.getImageAt(0) : null;
	}
	
	public String toString() {
		final String s = super.toString();
		return new StringBuilder(s).append("{title:'").append(this._title).append("'}").toString();
	}

	private String _title;

	private Bitmap _images[] = new Bitmap[1];
	/**
	 * Cumulative end times in milliseconds: the first is at least 100 and each later one at least
	 * 100 above the previous.
	 */
	private int _delays[] = new int[1];
	private int _numImages = 0;
	/**
	 * Zero or less means imageIndexForDelay cycles without end.
	 */
	private int _loopCount = 0;

	/**
	 * Frames beyond this count are still stored but never chosen by imageIndexForDelay.
	 */
	static final int _GIF_ANIMATION_MAX_FRAME_COUNT = 10;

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
		// Both arrays grow together to count + 5; starting from capacity 1, the second frame grows
		// them to 6.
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
			// Example: previous end 100 and given delay 150 give 200, keeping frames at least 100
			// ms apart.
			if (d - this._delays[this._numImages - 1] < 100) {
				d =  this._delays[this._numImages - 1] + 100;
			}
		} else { // 1枚目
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
			// With no frames this still returns 0, although getImageAt(0) would then throw.
			return 0;
		}
		if(this._numImages > IconContent._GIF_ANIMATION_MAX_FRAME_COUNT){
			maxI = IconContent._GIF_ANIMATION_MAX_FRAME_COUNT - 1;
		}
		
		int frameTime = this._delays[maxI];
		// With end times [100, 200, 300] and loop count 2, delay 900 gives loops 3, which is past
		// 2, so the last frame is returned.
		int loops = delay/frameTime;
		int loopCount = this.getLoopCount();
		
		// ループ回数を超えたら最終フレームで止める
		if (loops > loopCount && (loopCount > 0) ) {
			return maxI;
		}
		
		// The remainder inside the current cycle: delay 450 leaves 150, and the first end time
		// above it, 200, gives index 1.
		int nextFrameTime = delay - (frameTime*loops);
		for (int i=0;i<=maxI;i++) {
			if (nextFrameTime < this._delays[i]) {
				return i;
			}
		}
		return maxI;
	}
	
}
