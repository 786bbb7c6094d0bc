/*
 * Shows one loaded content item in an Android view: a title plus one or more image frames, an
 * optional page-curl effect, an information mark or notice in the corner, and tap handling. A
 * loader pushes content through the spotLoader* callbacks. These route through _setContent, which
 * resets the frame, rebuilds the blurred alpha masks and stamps the timestamps that the animation
 * and notice timers use. One shared daemon thread polls every visible spot about every 100 ms
 * through _refreshAnimDraw. That advances frames and hides the notice after three seconds.
 * onLayout and applyIconRectChanged fit the image square and derive the mark, notice and feedback
 * geometry that onDraw and onTouchEvent read. Window attachment and visibility decide whether the
 * spot is registered with its loader and the shared poller.
 */
package jp.maru.mrd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Spot extends View {
	
	/**
	 * Baseline anchor points for the small mark, the notice text and the enlarged feedback mark.
	 * The constructor already calls applyIconRectChanged, which overwrites them from _imageBounds,
	 * as does every layout change.
	 */
	private int _privacyPositionX = 100;
	private int _privacyPositionY = 100;
	private int _privacyNoticePositionX = 100;
	private int _privacyNoticePositionY = 100;
	private int _privacyTapFeedbackPositionX = 57;
	private int _privacyTapFeedbackPositionY = 57;
	
	/**
	 * Sizes here are in density-independent units; the constructor multiplies them by the display
	 * density, so 10 becomes 20 pixels at density 2.
	 */
	public static final float DEFAULT_TITLE_TEXT_SIZE = 10f;
	public static final Align DEFAULT_TITLE_TEXT_ALIGN = Align.CENTER;
	public static final int DEFAULT_TITLE_TEXT_MAX_LENGTH = 12;
	
	private static final float DEFAULT_PRIVACY_MARK_SIZE = 11f;
	/**
	 * Scaled further in applyIconRectChanged by the ratio of the tap-feedback rectangle to the
	 * image.
	 */
	private static final float DEFAULT_LARGE_INFO_MARK_SIZE = 90f;
    private static final String INFO_MARK_TEXT = "\u24d8"; // ⓘ 
    private static final String INFO_TM_TEXT   = "\u2122"; // ™
    /**
     * Drawn along the notice strip while _privacyNoticeShowStarted is nonzero.
     */
    private static final String INFO_ADS_TEXT = INFO_MARK_TEXT + "Ads by Asta" + INFO_TM_TEXT;
    
	/**
	 * The notice stays up this long after new content arrives or after the mark is tapped;
	 * _refreshAnimDraw then clears it.
	 */
	private static final int PRIVACY_NOTICE_DISPOSAL_DELAY_MILLI_SEC = 3 * 1000;
	/**
	 * Caps how many frames get a cached shadow mask; it is also the length of _shadowImages.
	 */
	private static final int GIF_ANIMATION_MAX_FRAME_COUNT = 15;
	
	private Paint _textPaint        = new Paint();
	private Paint _titleShadowPaint = new Paint();
	private Paint _privacyMarkPaint = new Paint();
	private Paint _privacyTextPaint = new Paint();
	private Paint _largeInfoMarkPaint = new Paint();
	
	/**
	 * Square area the image is drawn into: centred in the view with side min(width, height),
	 * recomputed in onLayout.
	 */
	private Rect _imageBounds = new Rect(0,0,114,114);
	private Rect _frameDrawBounds = new Rect(0,0,114,114);
	
	private Path _iconPath                    = new Path();
	private Path _privacyMarkPath             = new Path();
	private Path _privacyNoticePath           = new Path();
	private Path _privacyTapFeedbackPath      = new Path();
	/**
	 * Source rectangle for drawing the current frame; onDraw sets its right and bottom to the
	 * frame's size every time.
	 */
	private final Rect _curImageRect          = new Rect(0,0,114,114);
	/**
	 * Hit-test and drawing rectangles, all rebuilt by applyIconRectChanged from _imageBounds.
	 */
	private Rect _privacyMarkBounds           = new Rect(0,0,114,114);
	private Rect _privacyNoticeBounds         = new Rect(0,100,114,114);
	private Rect _privacyTapFeedbackBounds    = new Rect(57,57,114,114);
	
	private SpotContent _content;
	private Resources _resources;
	private SpotLoader _spotLoader;

	/**
	 * Touch state. _isInTouched draws the highlight, _isPrivacyMarkPressed shows the enlarged
	 * mark, and _isPrivacyNoticeTouchesBegan records a press that began on the visible notice.
	 */
	private boolean _isInTouched                     = false;
	/**
	 * True only while the spot is both attached and visible, which is when it is registered with
	 * its loader and the poller.
	 */
	private boolean _isAttached                      = false;
	private boolean _isPrivacyMarkPressed            = false;
	private boolean _isPrivacyNoticeTouchesBegan     = false;
	private Paint _shadowPaint   = null;
	private Paint _spotPaint   = null;
	private Paint _highlightPaint  = null;
	private Paint _privacyPaint  = null;

	private boolean _shouldDrawShadow                = true;
	/**
	 * Initial blur radius; applyIconRectChanged resets it to 5% of the image height.
	 */
	private float _shadowRadius                    = 2f;
	private boolean _shouldDrawAnimation             = true;
	private boolean _shouldUseInformationMark        = true;
	/**
	 * One alpha mask per frame. Old masks are taken out with getAndSet, so each one is cleared
	 * from its slot before it is recycled.
	 */
	private AtomicReferenceArray<Bitmap> _shadowImages;
	/**
	 * Index into the content's frames. It is derived from the time since _contentChangedAt through
	 * imageIndexForDelay, so every spot showing the same content agrees on the frame for a given
	 * elapsed time.
	 */
	private int _curFrame = 0;
	private long _contentChangedAt                = 0;
	/**
	 * Zero means the notice is hidden; any other value is the time the notice was shown.
	 */
	private long _privacyNoticeShowStarted        = 0;
	
	/**
	 * Created when the class is initialised; its thread serves every Spot instance.
	 */
	private static AnimationChecker _sharedAnimationChecker = new AnimationChecker();

	/**
	 * Scale of the view relative to the 114-unit design size in raw pixels, min(width/114,
	 * height/114); the title is drawn at 10 times this.
	 */
	private float _imgFactor;
	
	/** Paper　paint */
	private Paint _paperPaint              = new Paint();
	/** Paper gradation paint */
	private Paint _paperGradationPaint     = new Paint();
	/** Title paint */
	private Paint _titlePaint              = new Paint();
	/** Background paint */
	private Paint _backGroundPaint         = new Paint();
	
	private Path _paperPath = new Path();
	private Path _backGroundPath = new Path();
	
	/**
	 * Fixed destination inside _tmpBmp where the mask and the content image are combined.
	 */
	private Rect _spotImageRect = new Rect(20,20,120,120);
	
	/**
	 * Reused for every draw; _createTmpBitmap points it at _tmpBmp each time.
	 */
	private Canvas _tmpCanvas = new Canvas();
	
	/** Mask　Bitmap */
	private Bitmap _maskBmp;
	/** Paper Bitmap */
	private Bitmap _paperBmp;
	/** Background Bitmap */
	private Bitmap _backGroundBmp;
	/** Temporary Bitmap */
	private Bitmap _tmpBmp;
	/** Resource density */
	private float _density = 1.0f;
	
	private ContentChangedListener _contentChangedListener = null;
	
	/**
	 * Equals sqrt(2)/2 × 0.95 ≈ 0.672. It sets how far along the rotated axis the title sits,
	 * measured from the image box's corner.
	 */
	private static final float DIAGONAL_HALF_SCALE = (float) (Math.sqrt(2) / 2.0f * 0.95f);
	
	/** Destination-over transfer mode */
	private final PorterDuffXfermode PORTER_DST_OVER = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
	/** Source-out transfer mode */
	private final PorterDuffXfermode PORTER_SRC_OUT = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
	
	/**
	 * Constructor describes custom-attribute tag.
	 * 
	 * @param context
	 * @param attr
	 *            custom-attribute
	 */
	public Spot(Context context, AttributeSet attr) {
		// Density is read first because every bitmap built below is 114 × density pixels square,
		// for example 228 × 228 at density 2.
		super(context,attr);
		
		_resources = context.getResources();
		DisplayMetrics metrics = _resources.getDisplayMetrics();
		_density = metrics.density;
		
		this._textPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
		this._textPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * _density);
		this._textPaint.setAntiAlias(true);
		this._textPaint.setFilterBitmap(true);
		this._textPaint.setARGB(255, 0x00, 0x00, 0x00);
		this._textPaint.setFakeBoldText(true);
		
		this._privacyMarkPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
		this._privacyMarkPaint.setTextSize(DEFAULT_PRIVACY_MARK_SIZE * _density);
		this._privacyMarkPaint.setAntiAlias(true);
		this._privacyMarkPaint.setFilterBitmap(true);
		this._privacyMarkPaint.setARGB(255, 0x00, 0x00, 0xff);
		this._privacyMarkPaint.setFakeBoldText(true);
		
		this._privacyTextPaint.setTextAlign(Align.LEFT);
		this._privacyTextPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * _density);
		this._privacyTextPaint.setAntiAlias(true);
		this._privacyTextPaint.setFilterBitmap(true);
		this._privacyTextPaint.setARGB(255, 0x00, 0x00, 0xff);
		this._privacyTextPaint.setFakeBoldText(true);
		
		this._largeInfoMarkPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
		this._largeInfoMarkPaint.setTextSize(DEFAULT_LARGE_INFO_MARK_SIZE * _density);
		this._largeInfoMarkPaint.setAntiAlias(true);
		this._largeInfoMarkPaint.setFilterBitmap(true);
		this._largeInfoMarkPaint.setARGB(255, 0, 0, 0xff);
		this._largeInfoMarkPaint.setFakeBoldText(true);
		
		// Copies alignment, size and bold from the title paint, then overrides the colour and adds
		// a shadow offset 2,2 with radius 2.
		this._titleShadowPaint = new Paint(this._textPaint);
		this._titleShadowPaint.setColor(0x8a000000);
		this._titleShadowPaint.setShadowLayer(2f, 2f, 2f, 0x8a000000);
		
		this._spotPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
		
		this._shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// OUTER blur keeps only the halo outside the shape. The lighting filter multiplies RGB by
		// zero and adds 1 to each channel, so colour drops to near-black and alpha is untouched.
		// _updateShadowImages passes this paint to extractAlpha.
		BlurMaskFilter blurFilter = new BlurMaskFilter(_shadowRadius, BlurMaskFilter.Blur.OUTER);
		this._shadowPaint.setMaskFilter(blurFilter);
	    LightingColorFilter colorFilter = new LightingColorFilter(0xff000000, 0x00010101);
		this._shadowPaint.setColorFilter(colorFilter);
		
		this._highlightPaint = new Paint();
		this._highlightPaint.setColor(0x88ffffff);
		
		this._privacyPaint = new Paint();
		this._privacyPaint.setColor(0xccffffff);
		
		this._paperPaint.setColor(0xFFFFFFFF);
		this._paperPaint.setAntiAlias(true);
		this._paperPaint.setStyle(Style.FILL);
		this._paperPaint.setFilterBitmap(true);
		
		// Starts as a copy of the paper paint; _createPaperBitmap then gives it the gradient
		// shader.
		this._paperGradationPaint.set(_paperPaint);
		
		this._backGroundPaint.setStyle(Style.FILL);
		this._backGroundPaint.setFilterBitmap(true);
		this._backGroundPaint.setAntiAlias(true);
		this._backGroundPaint.setColor(Color.rgb(170, 170, 153));

		// Copied from the text paint for font settings; onDraw sets its size from _imgFactor.
		this._titlePaint.set(_textPaint);

		_tmpBmp = Bitmap.createBitmap((int)(114.0f * _density), (int)(114.0f * _density), Bitmap.Config.ARGB_8888);
		
		// Order matters. The bitmap builders need _density, and applyIconRectChanged needs
		// _resources and the configured paints. Until onLayout runs, it works from the default 114
		// × 114 bounds.
		_createMaskBitmap();
		_createPaperBitmap();
		_createBackgroundBitmap();
		applyIconRectChanged();
		// All 15 slots start empty; _updateShadowImages fills them once content arrives.
		this._shadowImages = new AtomicReferenceArray<Bitmap>(new Bitmap[GIF_ANIMATION_MAX_FRAME_COUNT]);
	}
	
	/**
	 * Constructor.
	 */
	public Spot(Context context) {
		this(context, null);
	}
	
	/**
	 * Set the paper rollup color.
	 * 
	 * @param color
	 *            , set paper rollup color.
	 */
	public void setPaperRollupColor(int color) {
		// The colour is baked into _paperBmp, so the bitmap must be rebuilt for the change to
		// show.
		_paperPaint.setColor(color);
		_createPaperBitmap();
		invalidate();
	}

	/**
	 * Get the paper rollup color.
	 * 
	 * @return Return the paper rollup color.
	 */
	public int getPaperRollupColor() {
		return _paperPaint.getColor();
	}

	/**
	 * Set the title color.
	 * 
	 * @param color
	 *            , set the title color.
	 */
	public void setTitleColor(int color) {
		_titlePaint.setColor(color);
		invalidate();
	}

	/**
	 * Get the title color.
	 * 
	 * @return Return the title color.
	 */
	public int getTitleColor() {
		return _titlePaint.getColor();
	}

	/**
	 * Set the title shadow color.
	 * 
	 * @param color
	 *            , set the title shadow color.
	 */
	public void setTitleShadowColor(int color) {
		_titleShadowPaint.setColor(color);
		// The shadow layer colour is set separately from the paint colour, so both are updated to
		// keep them matching.
		_titleShadowPaint.setShadowLayer(2f, 2f, 2f, color);
		invalidate();
	}

	/**
	 * Get the title shadow paint color.
	 * 
	 * @return Return the title shadow color.
	 */
	public int getTitleShadowColor() {
		return _titleShadowPaint.getColor();
	}

	public void setShouldDrawAnimation(boolean shouldDraw){
		this._shouldDrawAnimation = shouldDraw;
		this.invalidate();
	}
	
	public boolean getShouldDrawAnimation(){
		return this._shouldDrawAnimation;
	}
	
	public void setShouldUseInformationMark(boolean shouldUse){
		this._shouldUseInformationMark = shouldUse;
		this.invalidate();
	}
	
	public boolean getShouldUseInformationMark(){
		return this._shouldUseInformationMark;
	}
	
	public void addToLoader(SpotLoader loader){
		// A spot belongs to at most one loader; detach it with removeFromLoader before adding it
		// to another.
		if (this._spotLoader != null)
			throw new IllegalArgumentException("Cannot add Spot to multiple loader; spot:" + this);
		
		this._spotLoader = loader;
		// A spot that is not attached and visible is only remembered here; _updateLoaderEntry
		// registers it later when it becomes visible.
		if (this._isAttached){
			loader.putSpot(this);
		}
	}
	
	public boolean removeFromLoader(){
		if (this._spotLoader == null) return false;
		
		// While attached, the loader holds the spot, so the reference is dropped only if the
		// loader reports an entry was removed. While detached it was never registered, so
		// forgetting the loader is enough.
		if (this._isAttached) {
			boolean removed = this._spotLoader.removeSpot(this) != null;
			if (removed) this._spotLoader = null;
			return removed;
		} else {
			this._spotLoader = null;
			return true;
		}
	}
	
	private void _setContent(SpotContent ctnt){
		// Also reached with null on failure or clear; onDraw then draws nothing. Both timestamps
		// are set to now, so each new content starts at frame 0 with the notice shown for three
		// seconds. postInvalidate is used because loader callbacks may come from another thread.
		this._content = ctnt;
		this._curFrame = 0;
		this._updateShadowImages();
		this._contentChangedAt = System.currentTimeMillis();
		this._privacyNoticeShowStarted = System.currentTimeMillis();
		this._isPrivacyMarkPressed = false;
		this.postInvalidate();
	}
	
	private void _updateShadowImages(){
		SpotContent ctnt = this._content;
		if (ctnt != null){
			int frameCount = ctnt.getImageCount();
			// Frames beyond the cap get no mask: 20 frames give 15 masks.
			if (frameCount > GIF_ANIMATION_MAX_FRAME_COUNT) frameCount =
					GIF_ANIMATION_MAX_FRAME_COUNT;
			// Every slot below the new frame count is visited, and higher slots are cleared until
			// the first empty one. Example: 5 old masks and 3 new frames recycle slots 0 to 4,
			// then stop at slot 5.
			for (int i=0; i < GIF_ANIMATION_MAX_FRAME_COUNT; i++){
				if (i >= frameCount && this._shadowImages.get(i) == null) break;
				Bitmap tmpBitmap = this._shadowImages.getAndSet(i, null);
				if (tmpBitmap == null) continue;
				// Recycling is done under the bitmap's own monitor.
				synchronized(tmpBitmap){
					tmpBitmap.recycle();
				}
			}
			for (int i=0; i < frameCount; i++){
				Bitmap curImage = ctnt.getImageAt(i);
				// extractAlpha applies the shadow paint's blur, so each mask is larger than the
				// frame. The offset it writes into the new array is not kept.
				this._shadowImages.set(i,
						curImage.extractAlpha(_shadowPaint, new int[2]));
			}
		}
	}
	
	private void _refreshAnimDraw(){
		SpotContent ctnt = this._content;
		if (ctnt == null) return;
		
		long now = System.currentTimeMillis();
		// Once three seconds have passed since the notice started, the notice is hidden. The frame
		// is resynced to elapsed time and a redraw is posted even for static content, so the
		// notice disappears.
		if (this._privacyNoticeShowStarted > 0
				&& now - PRIVACY_NOTICE_DISPOSAL_DELAY_MILLI_SEC > this._privacyNoticeShowStarted) {
			this._privacyNoticeShowStarted = 0;
			
			if (this._shouldDrawAnimation){
				int delay = (int) (now - _contentChangedAt);
				_curFrame = ctnt.imageIndexForDelay(delay);
			}
			this.postInvalidate();
			return;
		}
		
		// Single-frame content never changes between polls, so only multi-frame content is
		// checked.
		if (!this._shouldDrawAnimation) return;
		if (ctnt.getImageCount() <= 1) return;

		int delay = (int) (now - _contentChangedAt);
		int nextFrame = ctnt.imageIndexForDelay(delay);
		// Redraw only when the frame actually changes, so the 100 ms poll doesn't repaint every
		// spot each tick.
		if (_curFrame != nextFrame){
			_curFrame = nextFrame;
			this.postInvalidate();
		}
	}
	
	void spotLoaderDidReceiveContent(SpotLoader loader, SpotContent ctnt) {
		if (Config.LOG_LEVEL_ > 0) Log.v("mrd","didReceiveContent:" + this);
		// The listener is read into a local first. It is told before the view's content changes,
		// and anything it throws is printed and swallowed, so _setContent still runs.
		ContentChangedListener listener = this._contentChangedListener;
		if (listener != null) {
			try {
				listener.spotDidReceiveContent(this, ctnt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this._setContent(ctnt);
	}

	/**
	 * Failure and clear both leave the spot empty after informing the listener.
	 */
	void spotLoaderDidFailToLoad(SpotLoader loader) {
		ContentChangedListener listener = this._contentChangedListener;
		if (listener != null) {
			try {
				listener.spotDidFailToLoad(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this._setContent(null);
	}

	void spotLoaderClearContent(SpotLoader loader) {
		ContentChangedListener listener = this._contentChangedListener;
		if (listener != null) {
			try {
				listener.spotClearContent(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this._setContent(null);
	}
	
	public void setContentChangedListener(ContentChangedListener listener){
		this._contentChangedListener = listener;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (Config.LOG_LEVEL_ > 0) Log.v("mrd","onLayout:" + this +
				", c:" + changed + ",l:" + l + ",t:" + t + ",r:" + r + ",b:" + b);
		
		super.onLayout(changed, l, t, r, b);

		// Geometry is recomputed only when the layout bounds changed.
		if (changed) {
			float defW = 114.0f;
			float defH = 114.0f;
			
			int viewWidth = r - l;
			int viewHeight= b - t;
			// A zero or negative size keeps the previous bounds and geometry.
			if (viewWidth <= 0 || viewHeight <= 0) return;
			
			this._frameDrawBounds.left = 0;
			this._frameDrawBounds.right = viewWidth;
			this._frameDrawBounds.bottom = viewHeight;

			float wFactor = (float) (viewWidth) / defW;
			float hFactor = (float) (viewHeight) / defH;
			// Example: a 300 × 200 view gives wFactor 2.63 and hFactor 1.75, so imgFactor is 1.75.
			// The side is 200, so the image bounds become (50, 0, 250, 200).
			float imgFactor = (wFactor > hFactor) ? hFactor : wFactor;

			float line = 0;
			if (viewWidth < viewHeight) {
				line = viewWidth;
			} else {
				line = viewHeight;
			}

			float leftMargin = (viewWidth - line) / 2.0f;
			float rightMargin = leftMargin + line;
			float topMargin = (viewHeight - line) / 2.0f;
			float bottomMargin = topMargin + line;
			_imgFactor = imgFactor;
			
			this._imageBounds.top = (int) topMargin;
			this._imageBounds.left = (int) leftMargin;
			this._imageBounds.right = (int) rightMargin;
			this._imageBounds.bottom = (int) bottomMargin;

			FontMetrics fmet = this._textPaint.getFontMetrics();
			if (Config.LOG_LEVEL_ > 0) Log.v("mrd","onLayout:" + this +
					", fmet:" + fmet);
			float textH = fmet.bottom - fmet.top;
			// If the text is taller than the space down to the image bottom, the title size is
			// scaled by bottomMargin / textH, keeping the shadow paint the same size.
			if (bottomMargin < textH) {
				float textSize = this._textPaint.getTextSize() * (bottomMargin / textH);
				this._textPaint.setTextSize(textSize);
				this._titleShadowPaint.setTextSize(textSize);

				this._textPaint.getFontMetrics(fmet);
				textH = fmet.bottom - fmet.top;
			}
			
			// Called last because it reads the _imageBounds just set.
			this.applyIconRectChanged();
		}
	}
	
	void applyIconRectChanged(){
		DisplayMetrics metrics = _resources.getDisplayMetrics();
		float density = metrics.density;
		float imgW = 114.0f;
		float imgH = 114.0f;
		
		FontMetrics fmet = this._privacyMarkPaint.getFontMetrics();
		// Ascent is negative, so negating it gives the glyph height above the baseline; the mark
		// box is 1.1 times that.
		float textH = fmet.ascent * -1;
		
		int privacyWidth = (int) (textH * 1.1f);
		
		// Image width relative to 114 density-independent units: 114 pixels at density 2 gives
		// 0.5.
		float imgFactor = (_imageBounds.width() / (imgW * density));
		// The mark occupies a square in the image's bottom-right corner, and its text is centred
		// in that square on the image's bottom edge.
		_privacyMarkBounds = new Rect(_imageBounds.right - privacyWidth,
				_imageBounds.bottom - privacyWidth, _imageBounds.right,
				_imageBounds.bottom);
		
		_privacyPositionY = _imageBounds.bottom;
		
		_privacyPositionX = _imageBounds.right - (privacyWidth / 2);
		
		int privacyNoticeWidth = _imageBounds.width();
		if (privacyNoticeWidth > imgW * density) {
			privacyNoticeWidth = (int) (imgW * density);
		}
		// A strip 10 units tall across the image bottom; its text starts at the left edge, 1.1
		// units above the bottom.
		_privacyNoticeBounds = new Rect(_imageBounds.left,
				(int) (_imageBounds.bottom - 10 * density), _imageBounds.right,
				(int) (_imageBounds.bottom));
		
		_privacyNoticePositionY = (int) (_imageBounds.bottom - 1.1f * density);
		_privacyNoticePositionX = _privacyNoticeBounds.left;
		
		int tapFeedbackOffsetX = 0;
		int tapFeedbackOffsetY = 0;
		// The feedback box spans from 57 units before the image's right and bottom edges up to the
		// mark's top-left corner. Images 57 units or smaller start it at the image's top-left
		// instead.
		if (_imageBounds.width() > 57 * density) {
			tapFeedbackOffsetX = (int) (_imageBounds.width() - 57 * density);
		}
		if (_imageBounds.height() > 57 * density) {
			tapFeedbackOffsetY = (int) (_imageBounds.height() - 57 * density);
		}
		
		_privacyTapFeedbackBounds = new Rect(_imageBounds.left
				+ tapFeedbackOffsetX, _imageBounds.top + tapFeedbackOffsetY,
				_privacyMarkBounds.left, _privacyMarkBounds.top);
		
		// The enlarged mark is centred horizontally, with its baseline 90% of the way down the
		// feedback box.
		_privacyTapFeedbackPositionY = _privacyTapFeedbackBounds.top
				+ (int) (_privacyTapFeedbackBounds.height() * 0.9f);
		_privacyTapFeedbackPositionX = _privacyTapFeedbackBounds.left
				+ (_privacyTapFeedbackBounds.width()) / 2;
		
		// Notice text shrinks with images smaller than 114 units but never grows past its base
		// size.
		if (_imageBounds.width() < imgW * density) {
			float actualSize = DEFAULT_TITLE_TEXT_SIZE * density * imgFactor;
			this._privacyTextPaint.setTextSize(actualSize);
		} else {
			this._privacyTextPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * density);
		}
		
		// The factor is the feedback box's shorter side over (114 units − mark width). Example: at
		// density 1 with a 114-pixel image and a mark width of 13, the box is 44 square, so the
		// factor is 44/101 ≈ 0.44 and the large mark is about 39 pixels.
		float tapFeedbackFactor = (_privacyTapFeedbackBounds.width() < _privacyTapFeedbackBounds
				.height()) ? _privacyTapFeedbackBounds.width()
				/ (imgW * density - privacyWidth) : _privacyTapFeedbackBounds
				.height()
				/ (imgW * density - privacyWidth);
		float largeInfoMarkSize = DEFAULT_LARGE_INFO_MARK_SIZE * density
				* tapFeedbackFactor;
		this._largeInfoMarkPaint.setTextSize(largeInfoMarkSize);
		
		// All four paths are rebuilt together under the _iconPath lock.
		synchronized (_iconPath) {
			_iconPath.reset();
			RectF rect = new RectF(_imageBounds);
			_iconPath.addRect(rect, Direction.CW);

			// Traces the mark tab: up the left edge by half its width, a quarter arc inscribed in
			// the bounds to round the top-left, then right, down and back along the bottom.
			_privacyMarkPath.reset();
			_privacyMarkPath.moveTo(_privacyMarkBounds.left,
					_privacyMarkBounds.bottom);
			_privacyMarkPath.lineTo(_privacyMarkBounds.left,
					_privacyMarkBounds.bottom - (privacyWidth / 2));
			_privacyMarkPath
					.addArc(new RectF(_privacyMarkBounds), 180, 90);
			_privacyMarkPath.lineTo(_privacyMarkBounds.right,
					_privacyMarkBounds.top);
			_privacyMarkPath.lineTo(_privacyMarkBounds.right,
					_privacyMarkBounds.bottom);
			_privacyMarkPath.lineTo(_privacyMarkBounds.left,
					_privacyMarkBounds.bottom);

			_privacyNoticePath.reset();
			rect = new RectF(_privacyNoticeBounds);
			// Corner radius is 16% of the height, floored, so a 20-pixel strip gets radius 3.
			_privacyNoticePath.addRoundRect(rect,
					(float) Math.floor(rect.height() * 0.16f),
					(float) Math.floor(rect.height() * 0.16f),
					Direction.CW);
			_privacyTapFeedbackPath.reset();
			rect = new RectF(_privacyTapFeedbackBounds);
			_privacyTapFeedbackPath.addRoundRect(rect,
					(float) Math.floor(rect.width() * 0.16f),
					(float) Math.floor(rect.height() * 0.16f),
					Direction.CW);
		}

		// A new filter is needed because a BlurMaskFilter's radius can't be changed. A 200-pixel
		// image gives radius 10.
		this._shadowRadius = this._imageBounds.height() * 0.05f;
		BlurMaskFilter blurFilter = new BlurMaskFilter(_shadowRadius,
				BlurMaskFilter.Blur.OUTER);
		this._shadowPaint.setMaskFilter(blurFilter);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (Config.LOG_LEVEL_ > 0) Log.v("mrd","onDraw in " + this);
		
		// Nothing is drawn, not even the mark or highlight, until content arrives.
		if (this._content == null) return;

		SpotContent ctnt = this._content;
		
		String title = ctnt.getTitle();
		Bitmap curImage = null;
		// After new content with fewer frames, the old index can be out of range; it falls back to
		// frame 0.
		try {
			curImage = ctnt.getImageAt(_curFrame);
		} catch (IndexOutOfBoundsException e) {
			this._curFrame = 0;
			curImage = ctnt.getImageAt(_curFrame);
		}
		
		
		this._curImageRect.right = curImage.getWidth();
		this._curImageRect.bottom = curImage.getHeight();
		
		if(this._content.getHasEffect()){
			float canvasHeight = getHeight();
			float canvasWidth = getWidth();
			float imageHeight = _imageBounds.height();
			float imageWidth = _imageBounds.width();
			// Offsets that put the origin at the top-left of an image box centred in the view.
			float moveX = canvasWidth / 2 - imageWidth / 2;
			float moveY = canvasHeight / 2 - imageHeight / 2;
			float titleOffsetX = 0;
			float titleOffsetY = imageHeight * DIAGONAL_HALF_SCALE;
			
			// Builds the cut-away frame in _tmpBmp; the paper curl is drawn over it next.
			_createTmpBitmap(curImage);
			
			canvas.drawBitmap(_tmpBmp, _curImageRect, _imageBounds, this._spotPaint);
			canvas.drawBitmap(_paperBmp, null, _imageBounds, this._paperPaint);

			canvas.translate(moveX, moveY);
			// Rotating by −45 turns the text axis toward the top-right. The title point (0, d)
			// then lands at (0.707d, 0.707d) from the box corner. With a height of 200 that is d ≈
			// 134 and the point ≈ (95, 95), near the centre.
			canvas.rotate(-45);

			if (this._shouldDrawShadow) {
				this._titleShadowPaint.setTextSize(10 * _imgFactor);
				canvas.drawText(title, titleOffsetX, titleOffsetY, this._titleShadowPaint);
			}
			this._titlePaint.setTextSize(10 * _imgFactor);
			canvas.drawText(title, titleOffsetX, titleOffsetY, this._titlePaint);

			// The transforms are undone in reverse order so the overlays below are drawn in plain
			// view coordinates.
			canvas.rotate(45);
			canvas.translate(-moveX, -moveY);

		} else {
			canvas.drawBitmap(curImage, _curImageRect, _imageBounds, this._spotPaint);
		}
		
		// Exactly one of three overlays is drawn. The notice takes precedence while its timer
		// runs, then the enlarged mark while pressed, else the small corner mark.
		if (this._shouldUseInformationMark) {
			if (this._privacyNoticeShowStarted > 0) {
				canvas.drawPath(_privacyNoticePath, _privacyPaint);

				canvas.drawText(INFO_ADS_TEXT,
						this._privacyNoticePositionX,
						this._privacyNoticePositionY,
						this._privacyTextPaint);
			} else if (_isPrivacyMarkPressed) {
				canvas.drawPath(_privacyTapFeedbackPath, _privacyPaint);
				canvas.drawText(INFO_MARK_TEXT,
						this._privacyTapFeedbackPositionX,
						this._privacyTapFeedbackPositionY,
						this._largeInfoMarkPaint);
			} else {
				canvas.drawPath(_privacyMarkPath, _privacyPaint);
				canvas.drawText(INFO_MARK_TEXT,
						this._privacyPositionX,
						this._privacyPositionY,
						this._privacyMarkPaint);
			}
		}
		
		// The translucent white highlight covers the image bounds only while a press is tracked
		// outside the mark and notice.
		if (_isInTouched) {
			canvas.drawPath(this._iconPath, this._highlightPaint);
		}
	}
	
	/**
	 * Create the mask bitmap image.
	 */
	private void _createMaskBitmap() {
				
		// The mask's alpha marks where the image will be removed. Opaque areas are cut away,
		// transparent areas keep the image.
		final int size = (int)(114.0f * _density);
		float[] stops;
		int[] colors;
		Path fill;
		
		this._maskBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas maskCanvas = new Canvas(this._maskBmp);
		Paint maskPaint = new Paint();
		
		maskPaint.setAntiAlias(true);
		maskPaint.setFilterBitmap(true);
		
		maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

		fill = new Path();

		// for LEFT BOTTOM corner
		fill.addRect(0, size * 0.45f, size * 0.19f, size, Path.Direction.CW);
		fill.close();
		
		stops = new float[]{0.0f,0.2f,1.0f};
		colors = new int[]{0xff000000,0xff000000,0x00000000};
		_drawGradientPart(0, size * 0.45f, size * 0.19f, size * 0.45f, stops, colors, maskPaint, maskCanvas, fill);
		
		// for TOP RIGHT corner
		fill.reset();
		// The same fade as the left strip, running downward along the top edge from 45% across.
		fill.addRect(size * 0.45f, 0, size, size * 0.19f, Path.Direction.CW);
		fill.close();
		
		stops = new float[] {0.0f,0.2f,1.0f};
		colors = new int[]{0xff000000,0xff000000,0x00000000};
		_drawGradientPart(size * 0.45f, 0, size * 0.45f, size * 0.19f, stops, colors, maskPaint, maskCanvas, fill);
		
		// center
		fill.reset();
		fill.moveTo(0, size);
		fill.lineTo(size, size);
		fill.lineTo(size, 0);
		fill.lineTo(0, 0);
		fill.close();
		
		// A diagonal gradient over the whole square, opaque to 30% of the way from the top-left
		// and transparent from 45%, so only the top-left corner is cut.
		stops = new float[]{0.0f,0.3f,0.45f,1.0f};
		colors = new int[]{0xff000000,0xff000000,0x00000000,0x00000000};
		_drawGradientPart(0, 0, size, size, stops, colors, maskPaint, maskCanvas, fill);
	}
	
	/**
	 * Draw the path filled with a linear gradient.
	 * 
	 * @param x0
	 * @param y0
	 * @param xE
	 * @param yE
	 * @param stops
	 * @param colors
	 * @param paint
	 * @param canvas
	 * @param fill
	 */
	private void _drawGradientPart(float x0, float y0, float xE, float yE,
			float[] stops, int[] colors, Paint paint, Canvas canvas, Path fill) {
		
		// CLAMP extends the end colours beyond the gradient line, so the whole path is covered.
		// The shader on the shared paint is replaced on every call.
		Shader imgMasks = new LinearGradient(x0, y0, xE, yE, colors, stops, Shader.TileMode.CLAMP);
		paint.setShader(imgMasks);
		canvas.drawPath(fill, paint);
	}
	
	/**
	 * Create paper roll up gradation.
	 */
	private void _createPaperBitmap() {
		// The gradient runs from the top-left almost to the bottom-right corner, ending at 98% of
		// the height.
		float[] positions = {0.08f,0.1f,0.3f,0.6f};
        int[] colors = {0x33ffffff,0x8cffffff,0x8cffffff,0xb4000000};
		Shader gradient = new LinearGradient(0, 0, 114.0f * this._density, 114.0f * this._density * 0.98f, colors, positions, Shader.TileMode.CLAMP);
		
		this._paperBmp = Bitmap.createBitmap((int)(114.0f * _density), (int)(114.0f * _density), Bitmap.Config.ARGB_8888);
		Canvas paperCanvas = new Canvas(_paperBmp);
		
		this._paperGradationPaint.setShader(gradient);
		
		// The curve runs from the bottom-left in toward (20, 20) and out to the top-right; closing
		// it fills the region toward the top-left corner.
		this._paperPath.moveTo(0, 114.0f * this._density);
		this._paperPath.cubicTo(17.0f * this._density, 100.0f * this._density, 19.0f * this._density,20.0f * this._density, 20.0f * this._density, 20.0f * this._density);
		this._paperPath.cubicTo(35.0f * this._density, 22.0f * this._density, 97.0f * this._density, 20.0f * this._density, 114.0f * this._density, 0);
		this._paperPath.close();
		
		// Solid paper colour first, then the translucent gradient on top for shading.
		paperCanvas.drawPath(this._paperPath, this._paperPaint);
		paperCanvas.drawPath(this._paperPath, this._paperGradationPaint);
	}
	
	/**
	 * Create background gradation.
	 */
	private void _createBackgroundBitmap() {
        // Dark for the first half of the diagonal, turning grey by 60%.
        float[] backPositions = { 0.5f, 0.6f, 1.0f };
        int[] backColors = {0xff000000,0xffaaaa99,0xffaaaa99};

		Shader gradient = new LinearGradient(0, 0, 114.0f * this._density, 114.0f * this._density, backColors, backPositions, Shader.TileMode.CLAMP);
		
		this._backGroundBmp = Bitmap.createBitmap((int)(114.0f * _density), (int)(114.0f * _density), Bitmap.Config.ARGB_8888);
		Canvas backGroundCanvas = new Canvas(_backGroundBmp);

		// A triangle covering the lower-right half of the square.
		this._backGroundPath.moveTo(0, 114 * this._density);
		this._backGroundPath.lineTo(114 * this._density, 114 * this._density);
		this._backGroundPath.lineTo(114 * this._density, 0);
		this._backGroundPath.close();
		
		this._backGroundPaint.setShader(gradient);
		backGroundCanvas.drawPath(this._backGroundPath, _backGroundPaint);
	}
	
	private void _createTmpBitmap(Bitmap curImage){
		// The temporary bitmap is cleared so nothing from the previous frame remains.
		this._tmpCanvas.setBitmap(this._tmpBmp);
		this._tmpCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		
		this._tmpCanvas.drawBitmap(this._maskBmp, null, _spotImageRect, this._spotPaint);
		// SRC_OUT keeps image pixels only where the mask is transparent, scaled by one minus the
		// mask alpha.
		this._spotPaint.setXfermode(this.PORTER_SRC_OUT);
		this._tmpCanvas.drawBitmap(curImage, null, _spotImageRect, this._spotPaint);
		// DST_OVER puts the background behind whatever remains, filling the cut-out area.
		this._spotPaint.setXfermode(this.PORTER_DST_OVER);
		this._tmpCanvas.drawBitmap(this._backGroundBmp, null, _curImageRect, this._spotPaint);
		// _spotPaint is shared with onDraw, so its transfer mode must return to normal before the
		// composite is drawn.
		this._spotPaint.setXfermode(null);
		this._backGroundPaint.setXfermode(null);
	}
	
	private void _processTouchUp() {
		// A tap does nothing without content or a loader.
		SpotContent ctnt = this._content;
		if (ctnt != null && this._spotLoader != null) {
			final Runnable onEndAction = new Runnable() {
				@Override
				public void run() {
					Spot.this.setEnabled(true);
					// The loader runs this action when tap handling ends; it undoes the disable
					// and the blink started below.
					Spot.this.setAnimation(null);
				}
			};
			
			// The view is disabled and blinks with 200 ms fades repeated 9999 times. The loader's
			// end action re-enables it and clears the blink. A spot out of its loader ignores the tap.
			this.setEnabled(false);
			AlphaAnimation blinking = new AlphaAnimation(1f, 0f);
			blinking.setDuration(200);
			blinking.setRepeatCount(9999);
			blinking.setRepeatMode(Animation.REVERSE);
			this.setAnimation(blinking);
			
			this._spotLoader.processTouchSpot(onEndAction,this);
		}
	}
	
	private void _processPrivacyNoticeTouchUp() {
		SpotContent ctnt = this._content;
		if (ctnt != null && this._spotLoader != null) {
			// Opens the loader's opt-out information page, only when both content and a loader are
			// present.
			this._spotLoader.openOptoutInfoPage();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (Config.LOG_LEVEL_ > 1) Log.v("mrd","onTouchEvent in " + this + ", event:" + event);
		else if (Config.LOG_LEVEL_ > 0) Log.v("mrd","onTouchEvent in " + this);
		
		boolean isInCell                       = false;
		boolean privacyMarkBoundsContainsEventPoint = false;
		boolean privacyNoticeBoundsContainsEventPoint = false;
		
		boolean oldIsInTouched = this._isInTouched;
		boolean oldIsPrivacyMarkPressed = this._isPrivacyMarkPressed;
		float x = event.getX();
		float y = event.getY();
		
		// Strict comparisons, so touches exactly on an edge count as outside.
		if ((0 < x && x < getWidth()) && (0 < y && y < getHeight())) {
			isInCell = true;
		}
		
		// Coordinates are truncated to int for the rectangle tests.
		if (this._privacyMarkBounds.contains((int) x, (int) y)) {
			privacyMarkBoundsContainsEventPoint = true;
		}
		
		if (this._privacyNoticeBounds.contains((int) x, (int) y)) {
			privacyNoticeBoundsContainsEventPoint = true;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			/*
			 * If click in the spot.
			 */
			if (this._privacyNoticeShowStarted > 0) {
				if (privacyNoticeBoundsContainsEventPoint) {
					this._isPrivacyNoticeTouchesBegan = true;
					break;
				}
			} else if (privacyMarkBoundsContainsEventPoint && this._shouldUseInformationMark) {
				this._isPrivacyMarkPressed = true;
				break;
			}
			this._isInTouched = true;
			break;
		case MotionEvent.ACTION_UP:
			/*
			 * notice and the privacy mark are excluded.
			 */
			if (this._isPrivacyMarkPressed) {
				this._privacyNoticeShowStarted = System.currentTimeMillis();
				this._isPrivacyMarkPressed = false;
				this._isInTouched = false;
				break;
			}

			// A press that began on the notice opens the opt-out page on release, wherever the
			// finger lifts.
			if (this._isPrivacyNoticeTouchesBegan) {
				this._isPrivacyNoticeTouchesBegan = false;
				this._processPrivacyNoticeTouchUp();
				this._isInTouched = false;
				break;
			}
			
			// An ordinary tap fires only if the finger lifts inside the view.
			if (isInCell) {
				this._processTouchUp();
			}
			this._isInTouched = false;
			
			break;
		case MotionEvent.ACTION_MOVE:
			/*
			 * If click in the spot and privacy mark click.
			 * 
			 * This combines with _isInTouched => true/false
			 * and isInCell == true/false.
			 */
			if (isInCell) {
				// Once a mark or notice press is under way, sliding never turns into a highlight.
				// Otherwise sliding onto the enabled mark converts the gesture into a mark press.
				if (this._isPrivacyNoticeTouchesBegan
						|| this._isPrivacyMarkPressed) {
					this._isInTouched = false;
				} else {

					/*
					 * Click to the privacy mark
					 */
					if (privacyMarkBoundsContainsEventPoint && this._shouldUseInformationMark){
						this._isPrivacyMarkPressed = true;
						this._isInTouched = false;
					} else {
						this._isInTouched = true;
					}
				}
			} else {
				this._isInTouched = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			/*
			 * initialized.
			 */
			this._isInTouched = false;
			this._isPrivacyMarkPressed = false;
			this._isPrivacyNoticeTouchesBegan = false;
			break;
		}
		
		// Redraws only when the highlight or mark state changed, resyncing the animation frame
		// first.
		if (oldIsInTouched != this._isInTouched
				|| oldIsPrivacyMarkPressed != this._isPrivacyMarkPressed) {
			SpotContent ctnt = this._content;
			// Still returns true without content, so later events of the gesture keep arriving.
			if (ctnt == null) return true;
			
			long now = System.currentTimeMillis();
			int delay = (int) (now - this._contentChangedAt);
			if (this._shouldDrawAnimation) {
				this._curFrame = ctnt.imageIndexForDelay(delay);
			}
			this.invalidate();
		}
		
		// Consuming every event is required to receive the MOVE and UP events for this gesture.
		return true;
	}
	
	private void _updateLoaderEntry(int visibility){
		// Registration changes only on a transition, so repeated calls with the same visibility do
		// nothing.
		if (this._isAttached){
			if (visibility != View.VISIBLE){
				// detatched from window or maybe visibility has been changed...
				this._isAttached = false;
				_sharedAnimationChecker.removeSpot(this);
				if (this._spotLoader != null) this._spotLoader.removeSpot(this);
			}
		} else {
			if (visibility == View.VISIBLE){
				this._isAttached = true;
				if (this._spotLoader != null) this._spotLoader.putSpot(this);
				_sharedAnimationChecker.addSpot(this);
			}
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		this._updateLoaderEntry(this.getWindowVisibility());
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Detaching is treated as GONE so the spot always leaves the loader and the poller.
		this._updateLoaderEntry(View.GONE);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		this._updateLoaderEntry(visibility);
	}
	
	@Override
	public boolean equals(Object another) {
		// Equal only to itself.
		if (another == this) return true;
		
			return false;
	}

	private static class AnimationChecker implements Runnable{
		
		/**
		 * Weak keys mean the map does not keep a spot alive; the value is not used.
		 */
		private Map<Spot,Object> _spots;
		
		private AnimationChecker(){
			this._spots = new WeakHashMap<Spot,Object>();
			// A daemon thread does not keep the process from exiting. It starts as soon as the
			// checker is built.
			Thread thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}

		public void run() {
			while (true) try {
				long started = System.currentTimeMillis();
				this._stRefreshAnimDraw();
				// Sleeps out the rest of a 100 ms period. A 30 ms pass sleeps 70 ms; with 10 ms or
				// less left, it loops immediately.
				long delay = 100 - System.currentTimeMillis() + started;
				if (delay > 10) Thread.sleep(delay, 0);
			} catch (InterruptedException e){
			} catch (Exception e) {
				Log.w("mrd","exception:" + e.getMessage());
		        Log.w("mrd","***" + Arrays.toString(e.getStackTrace()));
			}
		}
		
		/**
		 * Uses the same lock as addSpot and removeSpot, so the set cannot change during iteration.
		 * _refreshAnimDraw runs on this background thread, which is why it uses postInvalidate.
		 */
		private synchronized void _stRefreshAnimDraw(){
			for (Spot spot : this._spots.keySet()) {
				if (spot == null) continue;
				spot._refreshAnimDraw();
			}
		}
		
		public synchronized void removeSpot(Spot spot){
			this._spots.remove(spot);
		}
		
		public synchronized void addSpot(Spot spot){
			this._spots.put(spot, this);
		}
		
	}
	
	/**
	 * The listener is called before the spot replaces or clears its content; anything it throws is
	 * printed and ignored.
	 */
	public interface ContentChangedListener {
		public void spotDidReceiveContent(Spot mrdSpotView,SpotContent ctnt);
		public void spotDidFailToLoad(Spot mrdSpotView);
		public void spotClearContent(Spot mrdSpotView);
	}
	
}
