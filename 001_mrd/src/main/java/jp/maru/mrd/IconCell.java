/*
 * Draws one loaded icon content as an Android view and handles its touches. The view shows the
 * current image frame, a blurred shadow, a title and an information-mark overlay. While the view
 * is attached and visible, it registers itself with its IconLoader under an identity-hash key, and
 * with a static AnimationChecker whose daemon thread calls _refreshAnimDraw about every 100 ms.
 * Content arrives through the IconHandler callbacks, which route into _setContent; that call
 * rebuilds the per-frame shadow bitmaps and restarts the animation clock. onLayout scales a 75x75
 * base frame to the real size and calls applyIconRectChanged, which derives every overlay rect,
 * path and text size that onDraw and onTouchEvent use.
 */
package jp.maru.mrd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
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

/**
 * View of IconView
 */
public class IconCell extends View implements IconHandler<Integer>
{

	/**
	 * Title paint; _textShadowPaint below is a copy with a shadow layer, drawn first at the same
	 * point, so align and size setters update both.
	 */
	private Paint _textPaint;
	private Paint _textShadowPaint;
	
	private Paint _privacyMarkPaint;
	private Paint _privacyTextPaint;
	private Paint _largeInfoMarkPaint;
	
	/**
	 * Title baseline in view pixels; onLayout replaces both values whenever the layout changes.
	 */
	private int _titlePositionX = 37;
	private int _titlePositionY = 72;

	private int _privacyPositionX = 59;
	private int _privacyPositionY = 11;

	private int _privacyNoticePositionX = 0;
	private int _privacyNoticePositionY = 0;

	private int _privacyTapFeedbackPositionX = 0;
	private int _privacyTapFeedbackPositionY = 0;

	private boolean _shouldDrawText = true;
	/**
	 * Icon image destination in view pixels, and the source every derived rect and path is
	 * computed from; onLayout rewrites left, right and bottom but leaves top as set here or by
	 * setIconBounds.
	 */
	private Rect _iconBounds = new Rect(9, 1, 66, 58);
    private Rect _frameDrawBounds = new Rect(0, 0, 75, 75);
    
    private Path _iconPath = new Path();

    private Path _privacyMarkPath = new Path();
    
    private Path _privacyNoticePath = new Path();
    
    private Path _privacyTapFeedbackPath = new Path();

	/**
	 * Source rect of the current frame, reused per draw; left and top stay 0, so right and bottom
	 * hold the frame's width and height.
	 */
	private final Rect _curImageRect = new Rect(0, 0, 0, 0);
	private final Rect _shadowRect = new Rect(0, 0, 0, 0);
	private final Rect _shadowDestRect = new Rect(0, 0, 0, 0);
    
    /**
     * Hit and draw areas for the mark, the notice strip and the pressed-mark feedback;
     * applyIconRectChanged replaces all three, so these initial values only last until the
     * constructor calls it.
     */
    private Rect _privacyMarkBounds		= new Rect(52, 1, 66, 15);
    private Rect _privacyNoticeBounds	= new Rect(9, 1, 66, 15);
    private Rect _privacyTapFeedbackBounds	= new Rect(9, 15, 52, 58);
	

	private IconContent _content;

	private Resources _resources;
	/**
	 * Key under which this cell registers with the loader; it is fixed for the cell's lifetime.
	 */
	private Integer _sysId = System.identityHashCode(this);
	private IconLoader<Integer> _iconLoader;
	/**
	 * Cell-wide press state; onDraw overlays the highlight path while it is true.
	 */
	private boolean _isInTouched = false;
	private boolean _isAttached = false;
	private boolean _isPrivacyMarkPressed = false;// 情報タッチの判定
	/**
	 * True while a touch that began on the visible notice is in progress; ACTION_UP then opens the
	 * opt-out page instead of the cell action.
	 */
	private boolean _isPrivacyNoticeTouchesBegan = false;
	
	private Paint _shadowPaint = null;
	private Paint _iconPaint = null;

	private Paint _highlightPaint = null;

	private Paint _privacyPaint = null;

	private boolean _shouldDrawShadow = true;
	private float _shadowRadius = 2.0f;
	
	private boolean _shouldDrawAnimation = true;
	
	private boolean _shouldUseInformationMark = true;
    
	/**
	 * One shadow bitmap per image frame, up to GIF_ANIMATION_MAX_FRAME_COUNT slots; slots are
	 * swapped atomically, and each bitmap is locked while it is recycled or drawn, so a draw never
	 * uses a recycled bitmap.
	 */
	private AtomicReferenceArray<Bitmap> _shadowImages;
	
	/**
	 * Index of the frame onDraw shows; it is recomputed from elapsed time rather than incremented.
	 */
	private int _curFrame = 0;

	/**
	 * Time _setContent ran; all frame indexes are derived from now minus this value.
	 */
	private long _contentChangedAt = 0;

	/**
	 * 0 means the "about ad" notice is hidden; otherwise it is the time the notice appeared, and
	 * _refreshAnimDraw resets it to 0 after PRIVACY_NOTICE_DISPOSAL_DELAY_MILLI_SEC.
	 */
	private long _privacyNoticeShowStarted = 0;

	
	/**
	 * Created when the class initialises, so its polling thread starts with the first use of
	 * IconCell and is shared by every cell.
	 */
	private static AnimationChecker _sharedAnimationChecker = new AnimationChecker();
	private static final int GIF_ANIMATION_MAX_FRAME_COUNT = 10;

	private static final float DEFAULT_PRIVACY_MARK_SIZE = 11.0f;
	private static final float DEFAULT_LARGE_INFO_MARK_SIZE = 48.0f;
	private static final String INFO_MARK_TEXT = "ⓘ";
    private static final int PRIVACY_NOTICE_DISPOSAL_DELAY_MILLI_SEC = 3000;

	public static final float DEFAULT_TITLE_TEXT_SIZE = 10.0f;
	public static final Align DEFAULT_TITLE_TEXT_ALIGN = Align.CENTER;
	
	
    // ========================================================================================
    // Ctor etc
	
    public IconCell(Context context) {
        this(context, null);
    }

    /**
     * Text sizes are given in dp-like units and multiplied by the display density, so at density 2
     * the title starts at 20 px.
     */
    public IconCell(Context context, AttributeSet attr) {
        super(context, attr);

        // リソースよりDensity取得
        _resources = context.getResources();
        DisplayMetrics metrics = _resources.getDisplayMetrics();
        float density = metrics.density;
        
        // Paint 生成
        this._textPaint = new Paint();
        this._textPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
        this._textPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * density);
        this._textPaint.setAntiAlias(true);
        this._textPaint.setFilterBitmap(true);
        this._textPaint.setARGB(0xff, 0x00, 0x00, 0x00);
        this._textPaint.setFakeBoldText(true);
      
        this._privacyMarkPaint = new Paint();
        this._privacyMarkPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
        this._privacyMarkPaint.setTextSize(DEFAULT_PRIVACY_MARK_SIZE * density);
        this._privacyMarkPaint.setAntiAlias(true);
        this._privacyMarkPaint.setFilterBitmap(true);
        this._privacyMarkPaint.setARGB(0xff, 0x00, 0x00, 0xff);
        this._privacyMarkPaint.setFakeBoldText(true);

        this._privacyTextPaint = new Paint();
        this._privacyTextPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
        this._privacyTextPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * density);
        this._privacyTextPaint.setAntiAlias(true);
        this._privacyTextPaint.setFilterBitmap(true);
        this._privacyTextPaint.setARGB(0xff, 0x00, 0x00, 0xff);
        this._privacyTextPaint.setFakeBoldText(true);
        
        this._largeInfoMarkPaint = new Paint();
        this._largeInfoMarkPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
        this._largeInfoMarkPaint.setTextSize(DEFAULT_LARGE_INFO_MARK_SIZE * density);
        this._largeInfoMarkPaint.setAntiAlias(true);
        this._largeInfoMarkPaint.setFilterBitmap(true);
        this._largeInfoMarkPaint.setARGB(0xff, 0x00, 0x00, 0xff);
        this._largeInfoMarkPaint.setFakeBoldText(true);

        // 文字シャドウ用Paint
        this._textShadowPaint = new Paint(this._textPaint);
        // Radius 2, offset 0 px right and 2 px down, in semi-transparent black;
        // setTitleShadowColor replaces the colour.
        this._textShadowPaint.setShadowLayer(2.0f, 0.0f, 2.0f, 0x88000000);

        // Shadow描画用Paint生成
        this._iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // _shadowPaint and the text paints must exist before the constructor's
        // applyIconRectChanged call, which resizes the text paints and replaces this mask filter.
        this._shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);

        // シャドウ用フィルター生成
        BlurMaskFilter blurFilter = new BlurMaskFilter(_shadowRadius,
                BlurMaskFilter.Blur.OUTER);
        // OUTER blur keeps only the halo outside the shape, so the extracted shadow does not
        // darken the area under the image.
        this._shadowPaint.setMaskFilter(blurFilter);
        // 真っ黒
        LightingColorFilter colorFilter = new LightingColorFilter(0xFF000000,
                0x00010101);
        // The multiply part zeroes each RGB channel and the add part adds 1, which makes the
        // shadow almost black whatever the image colours.
        this._shadowPaint.setColorFilter(colorFilter);


        // Translucent white laid over the rounded icon path while the cell is pressed.
        this._highlightPaint = new Paint();
        this._highlightPaint.setColor(0x88FFFFFF);
        
        // Translucent white background used for all three info-mark overlay states.
        this._privacyPaint = new Paint();
        this._privacyPaint.setColor(0xCCFFFFFF);
        
        
        // 各Rectの設定
        applyIconRectChanged();

		// GIFアニメーション用シャドウ画像
    	_shadowImages = new AtomicReferenceArray<Bitmap>(new Bitmap[GIF_ANIMATION_MAX_FRAME_COUNT]);
    }

    
    // ========================================================================================
    // プロパティ設定いろいろ

    /**
     * 文字位置変更(View座標)<br/>
     * Set Title Positoin<br/>
     * @param x X of View Coordinate
     * @param y Y of View Coordinate
     */
    public void setTitlePosition(int x, int y) {
        // A changed layout in onLayout overwrites this position, so a value set here lasts only
        // until the next size change.
        this._titlePositionX = x;
        this._titlePositionY = y;
        invalidate();
    }
    /**
     * 文字位置変更(View座標)<br/>
     * Set Title Positoin<br/>
     * @param pos View Coordinate
     */
    public void setTitlePosition(Point pos) {
    	setTitlePosition(pos.x, pos.y);
    }
    
    /**
     * 文字位置取得(View座標)<br/>
     * Get Title Positoin<br/>
     * @return View Coordinate
     */
    public Point getTitlePosition() {
        return new Point(_titlePositionX, _titlePositionY);
    }
    
    
    /**
     * 文字alignment設定<br/>
     * Set Title Text Align<br/>
     * @param align
     */
    public void setTitleTextAlign(Align align) {
    	// Both paints are updated because the shadow text is drawn at the same point just before
    	// the title.
    	_textPaint.setTextAlign(align);
    	_textShadowPaint.setTextAlign(align);
    	invalidate();
    }
    /**
     * 文字alignment取得<br/>
     * Get Title Text Align<br/>
     * @return align
     */
    public Align getTitleTextAlign() {
    	return _textPaint.getTextAlign();
    }
    
    /**
     * 文字サイズ設定設定<br/>
     * Set Title Text Size<br/>
     * @param size
     */
    public void setTitleTextSize(float size) {
    	// onLayout may shrink this size further when the space below the image is shorter than the
    	// font height.
    	_textPaint.setTextSize(size);
    	_textShadowPaint.setTextSize(size);
    	invalidate();
    }
    
    /**
     * 文字サイズ<br/>
     * Get Title Text Size<br/>
     * @return size
     */
    public float getTitleTextSize() {
    	return _textPaint.getTextSize();
    }
    
    /**
     * 画像位置変更(View座標)<br/>
     * Set Icon Bounds<br/>
     * @param rect
     */
    public void setIconBounds(Rect rect) {
    	// Derived rects and paths depend on these bounds, so they are recomputed before the
    	// redraw; a later changed layout overwrites left, right and bottom.
    	_iconBounds.set(rect);
    	applyIconRectChanged();
        invalidate();
    }
    /**
     * 画像位置取得(View座標)<br/>
     * Get Icon Bounds<br/>
     * @return copy of icon bounds
     */
    public Rect getIconBounds() {
    	// Returns a copy, so callers cannot move the live bounds without going through
    	// setIconBounds.
    	return new Rect(_iconBounds);
    }

    /**
     * タイトルテキスト色設定<br/>
     * Set Title Text Color<br/>
     * @param color
     */
    public void setTitleColor(int color) {
    	_textPaint.setColor(color);
    	invalidate();
    }
    
    /**
     * タイトルテキスト色取得<br/>
     * Get Title Text Color<br/>
     * @return color
     */
    public int getTitleColor() {
    	return _textPaint.getColor();
    }

    /**
     * タイトルテキストシャドウ色設定<br/>
     * Set Title Shadow Color<br/>
     * @param color
     */
    public void setTitleShadowColor(int color) {
    	// Sets both the paint colour and the shadow-layer colour, replacing the default 0x88000000
    	// shadow; radius and offset stay 2 and (0, 2).
    	_textShadowPaint.setColor(color);
    	_textShadowPaint.setShadowLayer(2.0f, 0.0f, 2.0f, color);
    	invalidate();
    }
    
    /**
     * タイトルテキストシャドウ色取得<br/>
     * Get Title Shadow Color<br/>
     * @return color
     */
    public int getTitleShadowColor() {
    	return _textShadowPaint.getColor();
    }

    /**
     * タイトルテキスト描画フラグ設定<br/>
     * Set flag of draw title<br/>
     * @param shouldDraw
     */
    public void setShouldDrawTitle(boolean shouldDraw) {
    	_shouldDrawText = shouldDraw;
    	invalidate();
    }
    
    /**
     * タイトルテキスト描画フラグ取得<br/>
     * Get whether title is drawn or not<br/>
     * @return boolean shouldDraw
     */
    public boolean getShouldDrawTitle() {
    	return _shouldDrawText;
    }

    /**
     * カード影描画フラグ設定<br/>
     * Set flag of draw shadow<br/>
     * @param shouldDraw
     */
    public void setShouldDrawShadow(boolean shouldDraw) {
    	_shouldDrawShadow = shouldDraw;
    	invalidate();
    }

    /**
     * カード影描画フラグ取得<br/>
     * Get whether shadow is drawn or not<br/>
     * @return boolean shouldDraw
     */
    public boolean getShouldDrawShadow() {
    	return _shouldDrawShadow;
    }
    
    /**
     * アニメーション描画フラグ設定<br/>
     * Set flag of draw animation<br/>
     * @param shouldDraw
     */
    public void setShouldDrawAnimation(boolean shouldDraw) {
    	_shouldDrawAnimation = shouldDraw;
    	invalidate();
    }

    /**
     * アニメーション描画フラグ取得<br/>
     * Get whether animation is drawn or not<br/>
     * @return boolean shouldDraw
     */
    public boolean getShouldDrawAnimation() {
    	return _shouldDrawAnimation;
    }

    /**
     * 情報マーク使用フラグ設定<br/>
     * Set flag of use information mark<br/>
     * @param shouldUse
     */
    public void setShouldUseInformationMark(boolean shouldUse) {
    	// When false, onDraw skips every overlay, and onTouchEvent no longer treats a press on the
    	// mark as a mark press.
    	_shouldUseInformationMark = shouldUse;
    	invalidate();
    }

    /**
     * 情報マーク使用フラグ取得<br/>
     * Get whether information mark is used or not<br/>
     * @return boolean shouldUse
     */
    public boolean getShouldUseInformationMark() {
    	return _shouldUseInformationMark;
    }
    
    
    
    // ========================================================================================

    /**
     * IconLoaderへの登録・解除
     */
    public void addToIconLoader(IconLoader<Integer> iconLoader) {
    	// A cell belongs to one loader only; this throws even if the same loader is added twice.
    	if (this._iconLoader != null) {
    		throw new IllegalArgumentException("Cannot add iconCell to multiple loader; cell:"+this);
    	}
    	
    	this._iconLoader = iconLoader;

        // When the view is not yet attached and visible, registration is deferred to
        // _updateLoaderEntry.
        if (this._isAttached) { // ViewがAttach済み
        	iconLoader.putIconHandler(this._sysId, this);
        }
    }
    /**
     * Returns false if no loader is set, or if the loader reports nothing removed; in that second
     * case the loader reference is kept.
     */
    public boolean removeFromIconLoader() {

    	if (this._iconLoader == null) {
    		return false;
    	}
    	if (this._isAttached) { // ViewがAttach済み
        	IconHandler<Integer> removed = this._iconLoader.removeIconHandler(this._sysId);
    		if (removed != null) {
    			this._iconLoader = null;
    			return true;
    		} else {
    			return false;
    		}
        } else {
        	// While detached, the cell is not registered, so dropping the reference is enough.
        	this._iconLoader = null;
    		return true;
    	}
    }

    // 自分がIconのコンテントを変更された
    private void _setContent(IconContent ctnt) {

    	// A null content means "nothing to show": onDraw then returns early and touches trigger no
    	// loader actions.
    	_content = ctnt;
    	
    	// Restarts the frame, shadows, animation clock and overlay state, so no state from the
    	// previous content carries over.
    	_curFrame = 0;
        _updateShadowImages();
        _contentChangedAt = System.currentTimeMillis();
        _privacyNoticeShowStarted = 0;
        _isPrivacyMarkPressed = false;

        // postInvalidate rather than invalidate, so this can run off the UI thread.
        postInvalidate();
    }


    /**
     * GIF画像のシャドウを作成する
     */
    private void _updateShadowImages() {
    	Bitmap curImage;
    	IconContent ctnt = _content;
    	
    	// With null content the existing shadow bitmaps are left as they are.
    	if (ctnt != null) {

	    	int frameCount = ctnt.getImageCount();
	
	    	// GIFアニメーションはある程度で強制打ち切り
	    	if(frameCount > GIF_ANIMATION_MAX_FRAME_COUNT) {
	    		frameCount = GIF_ANIMATION_MAX_FRAME_COUNT;
	    	}
	    	
	    	// Clears slots 0..frameCount-1 and any occupied slots after them, stopping at the
	    	// first empty slot past frameCount; for example, after 4-frame content, new 2-frame
	    	// content clears slots 0-3 and breaks at slot 4.
	    	for (int i = 0; i < GIF_ANIMATION_MAX_FRAME_COUNT; ++i) {
	    		if (i < frameCount || null != _shadowImages.get(i)) {
	    			Bitmap tmpBitmap = _shadowImages.getAndSet(i, null);
	    			if (tmpBitmap != null) {
	    				// Recycling under the bitmap's own lock matches onDraw, which checks
	    				// isRecycled under the same lock before drawing.
	    				synchronized (tmpBitmap) {
	    					tmpBitmap.recycle();
	    				}
	    			}
	    		} else {
	    			break;
	    		}
	    	}
	
	    	int[] offset = new int[2];
	    	for(int i=0; i < frameCount; ++i) {
	    		curImage = ctnt.getImageAt(i);
	            // extractAlpha with the blurred paint yields an alpha-only bitmap larger than the
	            // frame; onDraw scales its destination to compensate.
	            _shadowImages.set(i, curImage.extractAlpha(_shadowPaint, offset));
	        }
    	}
    }

    
    /**
     * AnimationCheckerから定期的に呼ばれる。
     * Do ViewAnimation Drawing.
     */    
    private void _refreshAnimDraw() {

    	// Runs on the AnimationChecker thread, hence postInvalidate; it only schedules redraws and
    	// updates _curFrame.
    	IconContent ctnt = _content;
    	if (ctnt == null) {
    		return;
    	}

    	long now = System.currentTimeMillis();
    	
    	// Example: a notice started at 1000 ms is hidden once now exceeds 4000 ms; until then
    	// control falls through to the animation branch.
    	if (_privacyNoticeShowStarted > 0
    			&& (now - PRIVACY_NOTICE_DISPOSAL_DELAY_MILLI_SEC) > _privacyNoticeShowStarted) { // 情報表示の時間を超えた？
    		// 表示中の情報を消す。
    		_privacyNoticeShowStarted = 0;
    		
    		// 初期状態のフレームにもどしてもらう
    		if (_shouldDrawAnimation) {
	        	// 再生される時間はFrame間のdelayのみ。ロードにかかった時間も含めてあげないとだめだよ！
	        	int delay = (int)(now - _contentChangedAt);
	        	// The frame is resynced to the elapsed time rather than kept, so the animation
	        	// does not appear to stall after the notice.
	        	_curFrame = ctnt.imageIndexForDelay(delay);
    		}
    		
			// 再描画
			postInvalidate();
    		
    		
    	} else if (_shouldDrawAnimation) {
    		
    		// Single-frame content never changes frame, so it is skipped.
    		if (ctnt.getImageCount()>1) {
	        	// 再生される時間はFrame間のdelayのみ。ロードにかかった時間も含めてあげないとだめだよ！
	        	int delay = (int)(now - _contentChangedAt);
	        	
	        	int nextFrame = ctnt.imageIndexForDelay(delay);
	        	// Invalidates only on an actual frame change, so a 100 ms poll does not redraw a
	        	// frame that is still current.
	        	if (_curFrame != nextFrame) {
	            	_curFrame = nextFrame;
	            	postInvalidate();
	        	}
    		}
    	}
    } 
    
    
    // ========================================================================================    
    // IconHandler methods
    /**
     * Notify with ready content.
     */
    @Override
    public void iconLoaderDidReceiveContent(IconLoader<Integer> iconLoader, Integer key, IconContent content) {

        if (Config.LOG_LEVEL_ > 0) {
            Log.v("mrd", "didReceiveIconContent:" + this + ", id:" + key);
        }
        // Delivered content replaces any current one and restarts its animation from the delivery
        // time.
        _setContent(content);
    }

    /**
     * Notify uf failure of loading.
     */
    @Override
    public void iconLoaderDidFailToLoad(IconLoader<Integer> iconLoader, Integer key) {
    	// A failed load clears the cell, so onDraw draws nothing, not even the title.
    	_setContent(null);
    }

    /**
     * Notify with fallback.
     */
    @Override
    public void iconLoaderClearContent(IconLoader<Integer> iconLoader, Integer key) {
    	// Clearing resets the same state as a failed load.
    	_setContent(null);
    }
    
    
    // ========================================================================================
    // View overrides
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (Config.LOG_LEVEL_ > 0) {
            Log.v("mrd", "onLayout:" + this + ", c:" + changed + ",l:" + l + ",t:" + t + ",r:" + r + ",b:" + b);
        }

        super.onLayout(changed, l, t, r, b);

        // Geometry is recomputed only when the size or position actually changed.
        if (changed) {
            final float DEFAULT_FRAME_WIDTH = 75.0f; // ベース幅
            final float DEFAULT_FRAME_HEIGHT = 75.0f; // ベース高さ

            final float DEFAULT_IMAGE_HEIGHT = 57.0f; // 画像サイズ高さ
            
            final float DEFAULT_IMAGE_WIDTH = 57.0f; // 画像サイズ幅

            int actualWidth = r - l;
            int actualHeight = b - t;
            // A zero or negative size leaves the previous bounds untouched.
            if (actualWidth <= 0 || actualHeight <= 0) {
                return;
            }

            
            // 画像のフレーム
            _frameDrawBounds.left = 0;
            _frameDrawBounds.right = actualWidth;
            _frameDrawBounds.bottom = actualHeight;

             // 短辺に合わせる倍率
            float widthScale = (float) actualWidth / DEFAULT_FRAME_WIDTH;
            float heightScale = (float) actualHeight / DEFAULT_FRAME_HEIGHT;
            // Uses the smaller axis scale so the image fits; example 150x100: scales 2 and 1.333,
            // so 1.333 and a 76x76 image.
            float animScale = widthScale > heightScale ? heightScale
                    : widthScale;
            
            float adjustedImageHeight = DEFAULT_IMAGE_HEIGHT * animScale;
            float adjustedImageWidth = DEFAULT_IMAGE_WIDTH * animScale;
                     

            // 画像サイズを求める
            float adjustedMarginBottom = actualHeight - adjustedImageHeight;
            // Continuing the example: bottom margin 100-76=24, left margin (150-76)/2=37, giving
            // left 37, right 113, bottom 76; top is not changed.
            float adjustedMarginLeft = (actualWidth - adjustedImageWidth) * 0.5f;
            _iconBounds.left = (int) adjustedMarginLeft;
            _iconBounds.right = actualWidth - _iconBounds.left;
            _iconBounds.bottom = actualHeight - (int) adjustedMarginBottom;

            // 文字の縦位置を合わせる
            Paint.FontMetrics fmet = _textPaint.getFontMetrics();
            if (Config.LOG_LEVEL_ > 0) {
                Log.v("mrd", "onLayout:" + this + ", fmet:" + fmet);
            }
            float fontHeight = fmet.bottom - fmet.top;
            if (adjustedMarginBottom < fontHeight) {
                // Shrinks the title proportionally to fit below the image; for example, a 30 px
                // font in a 24 px margin is scaled by 0.8.
                float resizedFontSize = _textPaint.getTextSize() * (adjustedMarginBottom / fontHeight);
                _textPaint.setTextSize(resizedFontSize);
                _textShadowPaint.setTextSize(resizedFontSize);
                // Re-reads the metrics into the same object so fontHeight reflects the new size.
                _textPaint.getFontMetrics(fmet);
                fontHeight = fmet.bottom - fmet.top; // 変更後のフォントサイズ
            }


            // タイトルの位置を調整
            this._titlePositionY = _iconBounds.bottom + (int)fontHeight;
            // X is the horizontal centre, matching the default CENTER alignment.
            this._titlePositionX = actualWidth / 2;
            
            applyIconRectChanged();
        }
    }
    
    /**
     * Derives every overlay area from _iconBounds and the density. The mark is a square of side
     * 1.1×ascent at the top-right, and the notice is a strip along the top capped at 57 density
     * units wide. The tap feedback sits below the mark and to its left. The method then sets text
     * sizes, rebuilds the paths and replaces the shadow blur.
     */
    void applyIconRectChanged() {
        final float DEFAULT_IMAGE_WIDTH = 57.0f; // 画像サイズ幅
        
        //scaleファクタと各描写境界をつくる
        DisplayMetrics metrics = _resources.getDisplayMetrics();
        float density = metrics.density;

        // 情報ボタンのサイズを算定
        Paint.FontMetrics fmet = _privacyMarkPaint.getFontMetrics();
        // Ascent is negative above the baseline, so it is negated to get a height.
        float privacyMarkHeight = -1.0f * fmet.ascent;
        int privacyMarkWidth = (int)(privacyMarkHeight * 1.1f);
        
        float presentScale = (this._iconBounds.width())
        		/ (DEFAULT_IMAGE_WIDTH * density);

        // 情報ボタンの領域
        this._privacyMarkBounds = new Rect((this._iconBounds.right - privacyMarkWidth),
				this._iconBounds.top,
				this._iconBounds.right,
				this._iconBounds.top + privacyMarkWidth);

        // 情報ボタンの表示位置を再設定
        this._privacyPositionY = this._iconBounds.top + (int) (privacyMarkHeight * 1.0f);
        // Centre of the mark square; the baseline sits one ascent below the top, so the glyph fits
        // inside the square.
        this._privacyPositionX = this._iconBounds.right - (privacyMarkWidth / 2);

        // 情報Noticeの領域
        int privacyNoticeWidth = this._iconBounds.width();
        // Example at density 2: the cap is 114 px, so a 134 px wide icon gets a 114 px notice
        // aligned to its right edge.
        if (privacyNoticeWidth > DEFAULT_IMAGE_WIDTH * density) {
        	privacyNoticeWidth = (int)(DEFAULT_IMAGE_WIDTH * density);
        }
        this._privacyNoticeBounds = new Rect(this._iconBounds.right - privacyNoticeWidth,
				this._iconBounds.top,
				this._iconBounds.right,
				(int)(this._iconBounds.top + (DEFAULT_TITLE_TEXT_SIZE * density)));

        // 情報Noticeの表示位置を再設定。横は領域の中央
        this._privacyNoticePositionY = this._iconBounds.top + (int) ((DEFAULT_TITLE_TEXT_SIZE * density) * 0.9f);
        this._privacyNoticePositionX = this._privacyNoticeBounds.left
    				+ (this._privacyNoticeBounds.width() / 2);      

        // 情報TapFeedbackの領域
        int diff = 0;
        // When the icon is wider than the default width, the feedback area is inset by the excess
        // on the left and bottom; a 134 px icon at density 2 gives diff 20.
        if (this._iconBounds.width() > DEFAULT_IMAGE_WIDTH * density) {
        	diff = (int)(this._iconBounds.width() - DEFAULT_IMAGE_WIDTH * density);
        }
        this._privacyTapFeedbackBounds = new Rect(this._iconBounds.left + diff,
				this._iconBounds.top + this._privacyMarkBounds.height(),
				this._privacyMarkBounds.left,
				this._iconBounds.bottom - diff);
        
        // 情報TapFeedbackの表示位置を再設定。横は領域の中央
        this._privacyTapFeedbackPositionY = this._privacyTapFeedbackBounds.top + (int) (this._privacyTapFeedbackBounds.height() * 0.95f);
        this._privacyTapFeedbackPositionX = this._privacyTapFeedbackBounds.left
    				+ (this._privacyTapFeedbackBounds.width() / 2);      

        // Noticeテキストのサイズ設定。画像が標準より小さければ縮小する
        if (this._iconBounds.width() < DEFAULT_IMAGE_WIDTH * density) {
        	float actualNoticeSize = (DEFAULT_TITLE_TEXT_SIZE * density) * presentScale;
        	this._privacyTextPaint.setTextSize(actualNoticeSize);
        } else {
        	this._privacyTextPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * density);
        }

        // Scales the large mark by the feedback width relative to its default width (default image
        // width minus mark width).
        float tapFeedbackFactor = (float)this._privacyTapFeedbackBounds.width() /
        		(DEFAULT_IMAGE_WIDTH * density - privacyMarkWidth);
        float largeInfoMarkSize = DEFAULT_LARGE_INFO_MARK_SIZE * density;
        largeInfoMarkSize *=tapFeedbackFactor;
        this._largeInfoMarkPaint.setTextSize(largeInfoMarkSize);

        // All four paths are rebuilt while holding a lock on _iconPath.
        synchronized (this._iconPath) {
	        // iconPathを作成
	        this._iconPath.reset();
	        RectF rr = new RectF(this._iconBounds);
		    // Corner radii are 16% of the width and height, rounded down.
		    this._iconPath.addRoundRect(rr,
		    		(float)Math.floor(rr.width() * 0.16f),
		    		(float)Math.floor(rr.height() * 0.16f), Path.Direction.CW);
	
	        // privacyMarkPathを作成
	        this._privacyMarkPath.reset();
	        // Filled, the arc from the left midpoint to the bottom midpoint plus the lines to the
	        // other corners give a square with a rounded bottom-left corner, facing the icon
	        // centre.
	        this._privacyMarkPath.moveTo(this._privacyMarkBounds.left, this._privacyMarkBounds.top);
	        this._privacyMarkPath.lineTo(this._privacyMarkBounds.left, this._privacyMarkBounds.top + (privacyMarkWidth / 2));
	        rr = new RectF(this._privacyMarkBounds);
	        this._privacyMarkPath.addArc(rr, 180.0f, -90.0f);
	        this._privacyMarkPath.lineTo(this._privacyMarkBounds.right, this._privacyMarkBounds.bottom);
	        this._privacyMarkPath.lineTo(this._privacyMarkBounds.right, this._privacyMarkBounds.top);
	        this._privacyMarkPath.lineTo(this._privacyMarkBounds.left, this._privacyMarkBounds.top);


	        // privacyNoticePathを作成
	        this._privacyNoticePath.reset();
	        rr = new RectF(this._privacyNoticeBounds);
		    // Both radii come from the height, so the thin strip gets evenly rounded ends.
		    this._privacyNoticePath.addRoundRect(rr,
		    		(float)Math.floor(rr.height() * 0.16f),
		    		(float)Math.floor(rr.height() * 0.16f), Path.Direction.CW);

	        // privacyTapFeedbackPathを作成
	        this._privacyTapFeedbackPath.reset();
	        rr = new RectF(this._privacyTapFeedbackBounds);
		    this._privacyTapFeedbackPath.addRoundRect(rr,
		    		(float)Math.floor(rr.width() * 0.16f),
		    		(float)Math.floor(rr.height() * 0.16f), Path.Direction.CW);
        }
	    
	    
	    // Blur radius is 5% of the icon height, e.g. 3.8 for a 76 px icon; it affects shadows
	    // extracted by later _updateShadowImages calls.
	    _shadowRadius = this._iconBounds.height() * 0.05f;
        BlurMaskFilter blurFilter = new BlurMaskFilter(_shadowRadius,
                BlurMaskFilter.Blur.OUTER);
        this._shadowPaint.setMaskFilter(blurFilter);
	}

    @Override
    protected void onDraw(Canvas canvas) {

        if (Config.LOG_LEVEL_ > 0) {
            Log.v("mrd", "onDraw in " + this);
        }

    	
    	// まだロード途中
    	if (_content == null) {
    		// With no content, nothing is drawn at all, including the title.
    		return;
    	}

        Bitmap curImage = null;
        IconContent ctnt = _content;
        String title = ctnt.getTitle();

        try {
        	// _curFrame can exceed the new content's frame count; falling back to frame 0 keeps
        	// drawing.
        	curImage = ctnt.getImageAt(_curFrame);
        } catch (IndexOutOfBoundsException ex) {
        	_curFrame = 0;
        	curImage = ctnt.getImageAt(_curFrame);
        }
        
        // 画像の大きさ
    	_curImageRect.right = curImage.getWidth();
    	_curImageRect.bottom = curImage.getHeight();
        
        // 文字描画
        if (this._shouldDrawText) {
        	if (_shouldDrawShadow) {
        		canvas.drawText(title, _titlePositionX, _titlePositionY, this._textShadowPaint);
        	}
            canvas.drawText(title, _titlePositionX, _titlePositionY, this._textPaint);
        }
        
        
        // 影描画
        if (_shouldDrawShadow) {
            // A missing shadow (slot not built or already cleared) just skips the shadow.
            Bitmap shadowImage = _shadowImages.get(_curFrame);
            if (shadowImage != null) {
            	synchronized (shadowImage) {
                	
            		if (!shadowImage.isRecycled()) {
                	
		            	// 画像の大きさ
		            	_shadowRect.right = shadowImage.getWidth();
		            	_shadowRect.bottom = shadowImage.getHeight();
		
		            	// ぼかしをそのまま使うと、画像の大きさから変化する（周りは広がって、中央は暗くなる)。
		            	// 影画像描画サイズは、実画像をcenterCrop＆scaleFit＆positionCenterとして算出
		            	// shadow画像のほうが、post.Scaleな尺でblurサイズがかかっているので以下の計算
		            	// centerCropを行う以上、必ず幅か高さのどれかが一致するので、定数倍して倍率を合わせられればOK
		            	float shadowWScale = (float) _shadowRect.right / _curImageRect.right;
		            	float shadowHScale = (float) _shadowRect.bottom / _curImageRect.bottom;
		
		            	float shadowScaleWidth = (shadowWScale * _iconBounds.width());
		            	float shadowScaleHeight = (shadowHScale * _iconBounds.height());
		
		            	int shadowLeft = (int) ((shadowScaleWidth / 2.0f) - (_iconBounds
		            			.width() / 2));
		            	int shadowTop = (int) ((shadowScaleHeight / 2.0f) - (_iconBounds
		            			.height() / 2));
		            	
		            	_shadowDestRect.left = _iconBounds.left - shadowLeft;
		            	_shadowDestRect.right = _iconBounds.right + shadowLeft;
		            	_shadowDestRect.top = _iconBounds.top - shadowTop;
		            	_shadowDestRect.bottom = _iconBounds.bottom + shadowTop;
		            	
		            	
		                canvas.drawBitmap(shadowImage, _shadowRect,
		                        this._shadowDestRect, this._iconPaint);
                	}
            	}
            }
        }
        

        // イメージ描画
        canvas.drawBitmap(curImage, this._curImageRect, this._iconBounds, this._iconPaint);
        
        // The three overlay states are exclusive: a visible notice wins over a mark press, which
        // wins over the plain mark.
        if (_shouldUseInformationMark) {// 情報利用について表示の表示するかしないか
			if (_privacyNoticeShowStarted > 0) { // 情報表示の時間内？
				// 背景を描く
				canvas.drawPath(_privacyNoticePath, _privacyPaint);
				
				// 文字を描く
	            canvas.drawText(INFO_MARK_TEXT + "about ad", this._privacyNoticePositionX,
	            		this._privacyNoticePositionY, this._privacyTextPaint);
			} else if (_isPrivacyMarkPressed) { // 情報タッチ中
				// 背景を描く
				canvas.drawPath(_privacyTapFeedbackPath, _privacyPaint);
				
				// 文字を描く
				canvas.drawText(INFO_MARK_TEXT,
						this._privacyTapFeedbackPositionX,
						this._privacyTapFeedbackPositionY,
						this._largeInfoMarkPaint);
			} else {
				// 背景を描く
				canvas.drawPath(_privacyMarkPath, _privacyPaint);
				
				// 文字を描く
	            canvas.drawText(INFO_MARK_TEXT, this._privacyPositionX,
	            		this._privacyPositionY, this._privacyMarkPaint);
			}
        }

        // touch色
        if (this._isInTouched) {
        	// The highlight is a rounded path, so the press tint follows the icon's corners.
        	canvas.drawPath(_iconPath,this._highlightPaint);
        }
    }

    
    
    private void _processTouchUp() {
    	// Only a loaded cell registered with a loader reacts to a tap.
    	if (_content != null && _iconLoader != null) { // ロード済みの場合のみ
    		
    		// 操作ロックの解除
        	final Runnable onEndAction = new Runnable() {
				// Passed to the loader; running it re-enables the view and removes the blink.
				@Override
				public void run() {
					IconCell.this.setEnabled(true);
					IconCell.this.setAnimation(null);
				}
			};
    		
    		// 操作ロック, アニメーション付き
			setEnabled(false);
    		// Blinks from opaque to transparent every 200 ms, reversing, for up to 9999 repeats
    		// unless onEndAction clears it first.
    		AlphaAnimation blinking = new AlphaAnimation(1.0f, 0.0f);
    		blinking.setDuration(200);
    		blinking.setRepeatCount(9999); // onEndActionで止めるまで繰り返す
    		blinking.setRepeatMode(Animation.REVERSE);
    		setAnimation(blinking);

     		
    		// Passes this cell's key so the loader can tell which cell was tapped.
    		_iconLoader.processTouch(this._sysId, onEndAction);

    	}
    }
    
    private void _processPrivacyNoticeTouchUp() {
    	
    	// The opt-out page opens only for a loaded cell registered with a loader.
    	if (_content != null && _iconLoader != null) { // ロード済みの場合のみ
    		_iconLoader.openOptoutInfoPage();
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (Config.LOG_LEVEL_ > 1) {
            Log.v("mrd", "onTouchEvent in " + this + ", event:"
                    + event);
        } else if (Config.LOG_LEVEL_ > 0) {
            Log.v("mrd", "onTouchEvent in " + this);
        }

        boolean ptIn = false;
        boolean privacyMarkIn = false;
        boolean privacyNoticeIn = false;

        boolean oldIsInTouched = this._isInTouched;
        boolean oldIsPrivacyMarkPressed = this._isPrivacyMarkPressed;

    	float ptX = event.getX();
    	float ptY = event.getY();
    	
    	// Strict comparisons, so a point exactly on the view edge counts as outside.
    	if ((0 < ptX && ptX < this.getWidth())
    			&& (0 < ptY && ptY < this.getHeight())) {
    		ptIn = true;
    	}

    	if (this._privacyMarkBounds.contains((int) ptX, (int) ptY)) {
    		privacyMarkIn = true;
    	}

    	if (this._privacyNoticeBounds.contains((int) ptX, (int) ptY)) {
    		privacyNoticeIn = true;
    	}

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
		// While the notice is visible, the mark area is not checked; a touch is either on the
		// notice or on the cell.
		if (_privacyNoticeShowStarted > 0) { // 情報表示の時間内？
    		if (privacyNoticeIn) {
        		// 情報noticeタッチ開始
        		_isPrivacyNoticeTouchesBegan = true;
    		} else {
        		// セルタッチ状態
        		_isInTouched = true;
    		}
		} else if(privacyMarkIn && _shouldUseInformationMark) {
    			// 情報マークタッチ状態
        		_isPrivacyMarkPressed = true;
        	} else {
        		// セルタッチ状態
        		_isInTouched = true;
        	}
        }
        break;

        case MotionEvent.ACTION_MOVE: {
			// Once a touch is a notice touch or a mark press, any move cancels the cell press; the
			// mark press itself stays until UP or CANCEL.
			if (!ptIn || _isPrivacyNoticeTouchesBegan || _isPrivacyMarkPressed) {
            	// セルから外れるか,情報noticeから外れたら一律キャンセル
            	_isInTouched = false;
            } else {
            	// セル内
            	if (privacyMarkIn && _shouldUseInformationMark) { // 情報マークの上でタッチしている？
            		// Sliding onto the mark turns a cell press into a mark press.
            		_isPrivacyMarkPressed = true;
            		_isInTouched = false; // セル全体へのタッチはキャンセルされる
            	} else {
            		_isInTouched = true;
            	}
            }
        }
        break;

        case MotionEvent.ACTION_UP: {
	        // Releasing a mark press shows the notice; _refreshAnimDraw hides it 3 seconds later.
	        if (_isPrivacyMarkPressed) {
	        	// 情報表示開始
	        	_privacyNoticeShowStarted = System.currentTimeMillis();
    			_isPrivacyMarkPressed = false;
    			_isInTouched = false; // セル全体へのタッチはキャンセルされる
	        } else if (_isPrivacyNoticeTouchesBegan) {
	        	// privacy
        		_isPrivacyNoticeTouchesBegan = false;
	        	// Opens the opt-out page on release whether or not the finger is still on the
	        	// notice.
	        	_processPrivacyNoticeTouchUp();
            	_isInTouched = false;
	        } else {
	            // iconタッチ終了
	            if (ptIn) {
	            	_processTouchUp();
	            }
	        	_isInTouched = false;
	        }
        }
        break;

        case MotionEvent.ACTION_CANCEL: /*fall through*/
        case MotionEvent.ACTION_OUTSIDE:
            // A cancelled gesture clears all three press states without triggering any action.
            _isInTouched = false;
        	_isPrivacyMarkPressed = false;
        	_isPrivacyNoticeTouchesBegan = false;
            break;
            
        default: {
        	// nothing to do
        	break;
        }
        }

        // Redraws only when the cell press or the mark press changed; the notice appearing is
        // covered because it clears the mark press.
        if (oldIsInTouched != _isInTouched || oldIsPrivacyMarkPressed != _isPrivacyMarkPressed) {
        	// refresh with next frame.
        	IconContent ctnt = _content;
        	if (ctnt == null) {
        		return true;
        	}
        	// 再生される時間はFrame間のdelayのみ。ロードにかかった時間も含めてあげないとだめだよ！
			long now = System.currentTimeMillis();
			int delay = (int)(now - _contentChangedAt);
			if (_shouldDrawAnimation) {
				// Resyncs the frame to the elapsed time before redrawing.
				_curFrame = ctnt.imageIndexForDelay(delay);
			}
			invalidate();

        }

        // Always consumes the event, so this view receives the rest of the gesture.
        return true;
    }
    
    /**
     * _isAttached means registered with both the loader and the checker; only VISIBLE counts as
     * attached. State changes only on a transition, so repeated calls with the same visibility do
     * nothing.
     */
    private void _updateLoaderEntry(int visibility) {
        if (this._isAttached) {
            if (visibility != VISIBLE) {
                this._isAttached = false;
                _sharedAnimationChecker.removeIconCell(this);
                if (this._iconLoader != null) {
                	this._iconLoader.removeIconHandler(this._sysId);
                }
            }            
        } else {
            if (visibility == VISIBLE) {
                this._isAttached = true;
                if (this._iconLoader != null) {
                	this._iconLoader.putIconHandler(this._sysId, this);
                }
                _sharedAnimationChecker.addIconCell(this);
            }
        }
    }
    
    @Override 
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
        // Uses the window's current visibility, so a view attached to a hidden window stays
        // unregistered.
        _updateLoaderEntry(this.getWindowVisibility());
    }
    @Override 
    public void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
        // Detaching is treated as GONE, which unregisters the cell from both the loader and the
        // checker.
        _updateLoaderEntry(GONE);
    }
    
    @Override 
    protected void onWindowVisibilityChanged(int visibility) {
    	_updateLoaderEntry(visibility);
    }

    @Override
    public boolean equals(Object another) {
    	// Identity equality, as with hashCode, so the checker's map treats each cell as its own
    	// key.
    	if(another == this) {
    		return true;
    	}
    	return false;
    }

    
    /**
     * Polls all registered cells about every 100 ms on a background daemon thread, so a running
     * thread does not keep the process alive.
     */
    private static class AnimationChecker implements Runnable {

        /**
         * Weak keys let a cell that is no longer otherwise referenced drop out even without
         * removeIconCell; the value is only a placeholder.
         */
        private Map<IconCell, Object> _iconCells = new WeakHashMap<IconCell, Object>();
        private AnimationChecker() {
    		Thread thread = new Thread(this);
    		thread.setDaemon(true);
    		thread.start();
        }

        @Override
        public void run() {
            final long CHECK_INTERVAL_MILIS = 100L;

            for(;;){
                try {
                    long startMilis = System.currentTimeMillis();
                    _stRefreshAnimDraw();
                    // Keeps about a 100 ms cadence: a 30 ms pass sleeps 70 ms, and a pass longer
                    // than 90 ms skips the sleep.
                    long nextWaitMilis = CHECK_INTERVAL_MILIS - 
                            System.currentTimeMillis() + startMilis;
                    if (nextWaitMilis > 10) {
                        Thread.sleep(nextWaitMilis, 0);
                    }
                } catch (InterruptedException e) {
                } catch (Exception e) {
                	// Any exception is logged and polling continues, so one failing cell does not
                	// stop the thread.
                	Log.w("mrd", "exception:" + e.getMessage());
                	Log.w("mrd", "***" + Arrays.toString(e.getStackTrace()));
                }
            }
        }
        
        
        /**
         * Synchronized with add and remove, so the key set is not modified while it is iterated.
         */
        private synchronized void _stRefreshAnimDraw() {
            for (IconCell iconCell : _iconCells.keySet()) {
                if (iconCell != null) {
                    iconCell._refreshAnimDraw();
                }
            }
        }
        
        public synchronized void removeIconCell(IconCell iconCell) {
            _iconCells.remove(iconCell);
        }
        public synchronized void addIconCell(IconCell iconCell) {
            // Re-adding a cell only overwrites its entry, since keys are compared by identity.
            _iconCells.put(iconCell, this);
        }
    }

}
