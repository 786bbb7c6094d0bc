/*
 * Draws a translucent tab labelled "ⓘprivacy policy" in the wall's title bar and reports taps on
 * it to the parent activity's opt-out page. All geometry is computed once in the constructor from
 * screen density. Touch handling keeps a single pressed flag, which adds a highlight overlay and
 * decides whether a release counts as a tap.
 */
package jp.maru.mrd.astawall;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * プラバシーポリシーマーク
 * 
 *
 */
public class MrdAstaWallPrivacyMark extends View {
	
	public final static float DEFAULT_TITLE_TEXT_SIZE = 9;
	public final static Paint.Align DEFAULT_TITLE_TEXT_ALIGN = Paint.Align.CENTER;
	
	private final static String INFO_MARK_TEXT = "ⓘ";
	
	private MrdAstaWallActivity _parentActivity;
	private Resources _resources;

	private Paint _privacyTextPaint = new Paint();
	private Paint _highlightPaint = new Paint();

	private Rect _privacyMarkBounds = new Rect( 52, 1, 66, 15 );
	private Path _privacyMarkPath = new Path();
	private Paint _privacyPaint = null;

	private int _privacyMarkPositionX;
	private int _privacyMarkPositionY;

	/**
	 * True while a gesture that began inside the tab is still inside it; this decides both the
	 * highlight and the tap.
	 */
	private boolean _isInTouched = false;
	
	public MrdAstaWallPrivacyMark( MrdAstaWallActivity context, AttributeSet attr ) {
		super( context, attr );
		_parentActivity = context;
		_resources = context.getResources();
		DisplayMetrics metrics = _resources.getDisplayMetrics();
		final float density = metrics.density;

		_privacyTextPaint.setTextAlign( DEFAULT_TITLE_TEXT_ALIGN );
		_privacyTextPaint.setTextSize( DEFAULT_TITLE_TEXT_SIZE * density );
		_privacyTextPaint.setAntiAlias( true );
		_privacyTextPaint.setFilterBitmap( true );
		_privacyTextPaint.setARGB( 175, 255, 255, 255 );
		_privacyTextPaint.setStrokeWidth( 0.1f );

		_privacyPaint = new Paint();
		_privacyPaint.setColor( 0x33000000 );
		_highlightPaint.setColor( 0x88FFFFFF );

		final int privacyNoticeWidth = (int)( 70 * density );
		// The bounds are 70dp wide and 1.2 times the text size tall. At density 2 that is 140 by
		// (int)21.6 = 21 pixels, with a text baseline at (int)16.2 = 16 and text centred at x =
		// 70.
		_privacyMarkBounds = new Rect( 0, 0, privacyNoticeWidth, (int)( DEFAULT_TITLE_TEXT_SIZE * density * 1.2f ) );

		_privacyMarkPositionY = (int)( DEFAULT_TITLE_TEXT_SIZE * density * 0.9f );
		_privacyMarkPositionX = _privacyMarkBounds.width() / 2;

		// A square whose side equals the tab height. Its arc from 180° sweeping -90° runs from the
		// left midpoint to the bottom point, rounding the tab's bottom-left corner.
		final Rect arcRect = new Rect( 0, 0, _privacyMarkBounds.bottom, _privacyMarkBounds.bottom );

		_privacyMarkPath.reset();
		_privacyMarkPath.moveTo( _privacyMarkBounds.left, _privacyMarkBounds.top );
		_privacyMarkPath.lineTo( _privacyMarkBounds.left, _privacyMarkBounds.top + _privacyMarkBounds.bottom / 2 );
		_privacyMarkPath.addArc( new RectF( arcRect ), 180, -90 );
		_privacyMarkPath.lineTo( _privacyMarkBounds.right, _privacyMarkBounds.bottom );
		_privacyMarkPath.lineTo( _privacyMarkBounds.right, _privacyMarkBounds.top );
		_privacyMarkPath.lineTo( _privacyMarkBounds.left, _privacyMarkBounds.top );
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		super.onLayout( changed, l, t, r, b );
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		// The highlight is drawn over the tab and text, so a pressed tab looks lighter.
		canvas.drawPath( _privacyMarkPath, _privacyPaint );
		canvas.drawText( INFO_MARK_TEXT + "privacy policy", _privacyMarkPositionX, _privacyMarkPositionY, _privacyTextPaint );

		if ( _isInTouched ) {
			canvas.drawPath( _privacyMarkPath, _highlightPaint );
		}
	}

	private void _processTouchUp() {
		if ( _parentActivity == null ){
			return;
		}
		_parentActivity.openOptoutInfoPage();
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		float x = event.getX();
		float y = event.getY();

		boolean privacyRectContainsEventPoint = false;
		// Touch coordinates are view-local, which matches bounds anchored at 0,0.
		if ( _privacyMarkBounds.contains( (int)x, (int)y ) ) {
			privacyRectContainsEventPoint = true;
		}
		boolean wasInTouched = _isInTouched;
		switch ( event.getAction() ) {
			case MotionEvent.ACTION_DOWN: {
				// ( from ACTION_UP )
				if ( privacyRectContainsEventPoint ) {
					_isInTouched = true;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if ( privacyRectContainsEventPoint ) {
					_isInTouched = true;
				}
				else {
					_isInTouched = false;
				}
				break;
			}
			// A release opens the page only if the press is still inside and flagged. The case
			// then falls through to clear the flag like a cancel.
			case MotionEvent.ACTION_UP: {
				// ( from ACTION_DOWN )
				if ( privacyRectContainsEventPoint && _isInTouched ) {
					_processTouchUp();
				}
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE: {
				_isInTouched = false;
				break;
			}
		}
		// Redraws only when the pressed state actually changes.
		if ( wasInTouched != _isInTouched ) {
			invalidate();
		}

		// Always consuming the event keeps the rest of the gesture coming to this view after
		// ACTION_DOWN.
		return true;
	}

}
