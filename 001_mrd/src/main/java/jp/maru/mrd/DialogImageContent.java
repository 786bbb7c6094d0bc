/*
 * Holds the frames of an image as bitmaps with per-frame delays, plus a loop count. The frames are
 * kept in two parallel arrays that grow as frames are added. addImage appends under the instance
 * lock. The getters check an index against the frame count, not against the array length.
 */
package jp.maru.mrd;

import android.graphics.Bitmap;

/**
 * 表示するbitmapを配列で保持するためのラッパークラス
 */
class DialogImageContent {

	private Bitmap[] _images;
	private int[] _delays;
	private int _numImages;
	private int _loopCount;

	static final int _GIF_ANIMATION_MAX_FRAME_COUNT = 20;

	protected DialogImageContent() {

		_images = new Bitmap[1];
		_delays = new int[1];
		_numImages = 0;
		_loopCount = 0;
	}

	protected void setLoopCount(int loopCount) {
		_loopCount = loopCount;
	}

	/**
	 * ループカウントを取得
	 * 
	 * @return ループカウント
	 */
	public int getLoopCount() {
		return _loopCount;
	}

	/**
	 * 画像ファイルを追加
	 * 
	 * @param image
	 *            画像データ
	 * @param delay
	 *            フレームの表示時間
	 */
	synchronized void addImage(Bitmap image, int delay) {

		if (image == null) {
			throw new IllegalArgumentException("Null was passed to addImage()");
		}

		// 配列が確保量を超える場合
		if (_images.length < _numImages + 1) {

			// Capacity grows to the count plus five. The first add fits the initial length of 1,
			// and the second add grows both arrays to 6.
			Bitmap[] temp = new Bitmap[_numImages + 5];
			System.arraycopy(_images, 0, temp, 0, _numImages);
			_images = temp;

			int[] tempI = new int[_numImages + 5];
			System.arraycopy(_delays, 0, tempI, 0, _numImages);
			_delays = tempI;
		}

		_images[_numImages] = image;
		_delays[_numImages] = delay;
		_numImages++;
	}

	// 以下ゲッター
	public int getImageCount() {
		return _numImages;
	}

	public Bitmap getImageAt(int index) {

		// Slots between the frame count and the array length are unused, so the index is checked
		// against _numImages.
		if (index >= _numImages || index < 0) {
			throw new IndexOutOfBoundsException("wrong index:" + index);
		} else {
			return _images[index];
		}
	}

	public int getDelayAt(int index) {

		if (index >= _numImages || index < 0) {
			throw new IndexOutOfBoundsException("wrong index:" + index);
		} else {
			return _delays[index];
		}
	}
}
