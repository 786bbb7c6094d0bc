/*
 * Builds the popup ad dialog: a translucent dialog whose dimmed mask centres a panel scaled to the
 * screen, with a top bar holding a close button, a framed image area and a bottom bar with an
 * opt-out link. createDialog wires taps to the SpotLoader controller and lays a wait cover with a
 * spinner over the image until the image-loader listener receives content and removes that cover.
 * Tapping the image lays a "Connecting" cover over the frame and registers a click-agent listener,
 * which posts its results back through the frame. The spinner is an eight-frame looping
 * AnimationDrawable built from rotated line shapes.
 */
package jp.maru.mrd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 *  Helper class for the popup ad dialog
 */
class AdDialogBuilder {

	protected static final int DEBUG = Config.DEBUG_;

	static final int kWRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
	static final int kMATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;

	private static final String TM_MARK_TEXT = "\u2122";

	/**
	 * Picks the fullscreen translucent theme only when the activity's window has FLAG_FULLSCREEN
	 * set, so the dialog matches the activity's fullscreen state.
	 */
	Dialog createDialogBase(Activity activity) {
		int theme = android.R.style.Theme_Translucent_NoTitleBar;
		int flg = activity.getWindow().getAttributes().flags;
		if ((flg & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
			theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
		}
		Dialog dialog = new Dialog(activity, theme);
		return dialog;
	}

	/**
	 * Full-width mask layout that centres its child; createDialog also makes it close the dialog
	 * when tapped outside the panel.
	 */
	LinearLayout makeOuterLayout(Activity activity) {
		LinearLayout outerLayout = new LinearLayout(activity);

		outerLayout.setGravity(Gravity.CENTER);
		outerLayout.setBackgroundColor(getMaskColor());

		LinearLayout.LayoutParams fillParent = new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT);
		outerLayout.setLayoutParams(fillParent);
		return outerLayout;
	}

	/**
	 * Reads the frame's current width and height, so it gives useful sizes only after the frame
	 * has been laid out. It is called from the image tap, when layout is done.
	 */
	static void makeCoverForFrame(FrameLayout imgAndDlFrame, final CoverInfo coverInfo) {
		Context context = imgAndDlFrame.getContext();

		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(getBaseBackgroundColor());

		layout.setOrientation(LinearLayout.VERTICAL);

		View indicatorView = new View(context);
		final int indicatorColor = Color.WHITE;
		final AnimationDrawable indicatorAnim = _makeIndicatorAnimation(indicatorColor);
		indicatorView.setBackgroundDrawable(indicatorAnim);
		// Starting is posted so the animation begins on the UI thread after the current pass, once
		// the view is in place.
		indicatorView.post(new Runnable() { public void run() { indicatorAnim.start(); } });

		int w = imgAndDlFrame.getWidth();
		int h = imgAndDlFrame.getHeight() / 2;
		// Keeps the spinner square, with its side the smaller of the width and half the height.
		// Example: a 942x786 frame gives h=393, w=393, so the indicator is 393x393.
		if (w > h) { w = h; }
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		layout.addView(indicatorView, params);

		coverInfo.textView = new TextView(context);
		coverInfo.textView.setText("Connecting ...");
		coverInfo.textView.setTextColor(Color.WHITE);
		coverInfo.textView.setGravity(Gravity.CENTER);
		// The text fills the full width and the other half of the frame's height, below the
		// spinner.
		params = new LinearLayout.LayoutParams(imgAndDlFrame.getWidth(), imgAndDlFrame.getHeight() / 2);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		layout.addView(coverInfo.textView, params);

		// A clickable cover consumes taps, so they never reach the image view beneath it in the
		// frame.
		layout.setClickable(true);

		// Stores the views in coverInfo so the click-agent result runnables can later reach the
		// cover, spinner and text.
		coverInfo.layout = layout;
		coverInfo.activityIndicator = indicatorView;
		imgAndDlFrame.addView(coverInfo.layout);
	}
	/**
	 * Unlike makeCoverForFrame, it takes explicit sizes, because it runs before layout. It returns
	 * the cover without adding it; createDialog adds it after the image view so it stacks on top.
	 */
	static LinearLayout makeCoverForWaitImage(FrameLayout imgAndDlFrame, int width, int height, final CoverInfo coverInfo, String altText, View.OnClickListener listener) {
		Context context = imgAndDlFrame.getContext();

		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(getBaseBackgroundColor());

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.TOP);

		View indicatorView = new View(context);
		final int indicatorColor = Color.WHITE;
		final AnimationDrawable indicatorAnim = _makeIndicatorAnimation(indicatorColor);
		indicatorView.setBackgroundDrawable(indicatorAnim);
		indicatorView.post(new Runnable() { public void run() { indicatorAnim.start(); } });

		int w = width;
		int h = height / 2;
		if (w > h) { w = h; }
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		coverInfo.textView = new TextView(context);
		coverInfo.textView.setText(altText);
		coverInfo.textView.setTextColor(Color.WHITE);
		// The text is added before the spinner, so the alt text takes the top quarter and the
		// spinner sits below it.
		coverInfo.textView.setGravity(Gravity.TOP | Gravity.LEFT);
		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(width, height / 4);
		textParam.gravity = Gravity.CENTER_HORIZONTAL;
		layout.addView(coverInfo.textView, textParam);

		layout.addView(indicatorView, params);
		layout.setClickable(true);
		// Uses the same listener as the image, so tapping the wait cover acts like tapping the
		// image.
		layout.setOnClickListener(listener);

		coverInfo.layout = layout;
		coverInfo.activityIndicator = indicatorView;
		return layout;
	}

	/**
	 * Eight frames of 100 ms each, looped, give one full turn every 800 ms.
	 */
	private static AnimationDrawable _makeIndicatorAnimation(int color) {
		AnimationDrawable anim = new AnimationDrawable();
		for (int i = 0; i < 8; ++i) {
			// Frame i draws the line at i/8 of a full turn, which is 45 degrees per step.
			Shape shape = makeLineShape(i / 8.0f);
			ShapeDrawable frame = new ShapeDrawable(shape);
			Paint paint = frame.getPaint();
			paint.setColor(color);
			paint.setStrokeWidth(40.0f);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			anim.addFrame(frame, 100);
		}
		anim.setOneShot(false);
		return anim;
	}
	/**
	 * Draws one spoke in a 1000x1000 path space that PathShape scales to the drawable's bounds, so
	 * the 40-unit stroke scales with it too.
	 */
	private static Shape makeLineShape(float rotFact) {
		Path path = new Path();
		float midX = 500.0f, midY = 500.0f;
		float radius = 270.0f;

		float dX = (float) Math.cos(2.0 * Math.PI * rotFact) * radius;
		// Example: rotFact 0.25 gives dX=0 and dY=270, a line from (500,770) inward to (500,581),
		// at 30% of the radius.
		float dY = (float) Math.sin(2.0 * Math.PI * rotFact) * radius;
		path.moveTo(midX + dX, midY + dY);
		path.lineTo(midX + dX * 0.3f, midY + dY * 0.3f);
		PathShape shape = new PathShape(path, 1000.0f, 1000.0f);
		return shape;
	}

	/**
	 * Layers a stroked border of foreColor, 2 px wide, over a rectangular fill.
	 */
	Drawable borderedBackgroundShape(
			int bgColors[],
			int foreColor) {
		ShapeDrawable shapeDrawable = new ShapeDrawable();
		Paint paint = shapeDrawable.getPaint();
		paint.setColor(foreColor);
		paint.setStrokeWidth(2.0f);
		paint.setStyle(Paint.Style.STROKE);

		LayerDrawable container;
		// With two or more entries it draws a fixed four-stop grey gradient, and only the array's
		// length matters on this path.
		if (bgColors.length >= 2) {
			ShapeDrawable.ShaderFactory factory = new ShapeDrawable.ShaderFactory() {
				public Shader resize(int width, int height) {
					// The gradient's end points are derived from the drawable's size each time it
					// is resized, running from lower left to upper right past the corners. CLAMP
					// repeats the end colours beyond them.
					float d = (float) ((width - height / 1.732) / 2.0);
					LinearGradient gradient = new LinearGradient(
							d - d / 4.0f - 10.0f, height + d / 4.0f * 1.732f + 17.0f,
							width - d + d / 4.0f + 10.0f, -d / 4.0f * 1.732f - 17.0f,
							new int[] {0xFFCCCCCC, 0xFFFFFFFF, 0xFFEEEEEE, 0xFFBBBBBB},
							new float[] {0.0f, 0.4f, 0.6f, 1.0f},
							android.graphics.Shader.TileMode.CLAMP);
					return gradient;
				}
			};
			PaintDrawable paintd = new PaintDrawable();
			paintd.setShape(new RectShape());
			paintd.setShaderFactory(factory);
			// The border layer comes second, so it is drawn over the fill.
			container = new LayerDrawable(new Drawable[]{paintd, shapeDrawable});
		} else {
			PaintDrawable paintDrawable = new PaintDrawable(bgColors[0]);
			container = new LayerDrawable(new Drawable[]{paintDrawable, shapeDrawable});
		}
		return container;
	}

	static int getBaseBackgroundColor() {
		return 0xFF150000;
	}
	static int getMaskColor() {
		// Semi-transparent black, alpha 0x88, dims the activity behind the panel.
		return 0x88000000;
	}

	static String getTitleOfCloseButton() {
		return "Close";
	}

	/**
	 * Physical pixel size and density of the default display, used to convert dp sizes in
	 * createDialog.
	 */
	static DisplayMetrics displayMetricsForActivity(Activity activity) {
		WindowManager winMngr = activity.getWindowManager();
		Display display = winMngr.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics;
	}
	/**
	 * Holds the views of one cover, so listeners created later can reach them after the cover is
	 * built.
	 */
	static class CoverInfo {
		ViewGroup layout;
		View activityIndicator;
		TextView textView;
		Button dlButton;
	}
	/**
	 * Bridges click-agent results back to the dialog; buttonParent must be set before either
	 * callback fires.
	 */
	static class DialogClickAgentResultListenerImpl implements SpotLoader.DialogClickAgentResultListener {
		ViewGroup buttonParent;
		CoverInfo coverInfo;

		public void didReceiveResult() {

			// this may be called by another thread.
			buttonParent.post(new ReceiveResultRunnable(this));
		}
		public void didFailToLoad() {

			// The failure runnable runs two seconds later, so the cover stays in view before it is
			// handled.
			buttonParent.postDelayed(new FailToLoadRunnable(this), 2 * 1000);
		}
	}
	/**
	 * All three fields must be set before the controller delivers a result, since didReceiveResult
	 * reads each of them.
	 */
	static class DialogImageLoaderResultListenerImpl implements SpotLoader.DialogImageLoaderResultListener {
		ImageView contentView;
		CoverInfo coverInfoForWaitImage;
		SpotLoader controller;

		public void didReceiveResult(DialogImageContent ctnt) {
			if (ctnt == null || ctnt.getImageCount() < 1) {
				// With no content, the spinner stops but the wait cover stays in place, so the
				// image never becomes clickable.
				coverInfoForWaitImage.activityIndicator.setBackgroundDrawable(null); // disable animating
				return;
			}
			if (ctnt.getImageCount() > 1) {
				AnimationDrawable anim = _makeAnimationDrawable(ctnt, controller.getActivity());
				contentView.setImageDrawable(anim);
				anim.setOneShot(false);
				// The start is posted so it runs after the drawable has been set on the view.
				contentView.post(new ContentAnimationStarter(this, anim));
			} else {
				Bitmap bitmap = ctnt.getImageAt(0);
				contentView.setImageBitmap(bitmap);
			}
			// Enabled only now, so the image can't be tapped before any content is shown.
			contentView.setClickable(true);
			ViewGroup parent = (ViewGroup) contentView.getParent();
			// Removing the wait cover reveals the loaded image under it in the frame.
			parent.removeView(coverInfoForWaitImage.layout);
		}
	}
	/**
	 * Each frame keeps its own delay from the content, so frame timing follows the loaded images.
	 */
	private static AnimationDrawable _makeAnimationDrawable(DialogImageContent adContent, Activity activity) {
		AnimationDrawable anim = new AnimationDrawable();
		Resources rsrc = activity.getResources();
		int frameCount = adContent.getImageCount();
		for (int i = 0; i < frameCount; ++i) {
			Bitmap bitmap = adContent.getImageAt(i);
			int delay = adContent.getDelayAt(i);
			BitmapDrawable frame = new BitmapDrawable(rsrc, bitmap);
			anim.addFrame(frame, delay);
		}
		return anim;
	}

	/**
	 * Builds the view tree, sizes everything from one scale factor and registers the image-loader
	 * listener with the controller before returning the dialog, which is not yet shown.
	 */
	Dialog createDialog(final SpotLoader controller, SpotContent spotInfo) {
		Activity activity = controller.getActivity();
		final Dialog dialog = createDialogBase(activity);

		LinearLayout outerLayout = makeOuterLayout(activity);

		DisplayMetrics metrics = displayMetricsForActivity(activity);

		final int outerWidthMaxPX = metrics.widthPixels - (int) (20 * metrics.density);
		// Reserves 20dp of width and 30dp of height around the panel.
		final int outerHeightMaxPX = metrics.heightPixels - (int) (30 * metrics.density);

		final int panelMarginSideDP = 12, panelMarginBottomDP = 12;
		final int middleMaginDP = 4;
		final int topBarHeightDP = 32;
		final int cornerCloseButtonPaddingDP = 2;
		final int wPanelDP = 324;
		final int hPanelDP = 314;

		// Scale the panel by the smaller of the width and height ratios.
		final float wMaxFactor = ((float) outerWidthMaxPX / (float) wPanelDP);
		final float hMaxFactor = ((float) outerHeightMaxPX / (float) hPanelDP);
		float inFactor = 1.0f;
		// Example: 1080x1920 at density 3 gives maxima of 1020 and 1830 px, so wMaxFactor≈3.148
		// and hMaxFactor≈5.828. The width limits, and 360dp is not over 500, so inFactor≈3.148 and
		// the panel is 1020x988 px.
		if (hMaxFactor > wMaxFactor) {
			inFactor = wMaxFactor;

			// On screens wider than 500dp, leave an extra 60dp of side margin.
			if (((float) metrics.widthPixels / metrics.density) > 500.0f) {
				int squeezedOuterWidthPX = outerWidthMaxPX - (int) (60 * metrics.density);
				inFactor = (float) squeezedOuterWidthPX / (float) wPanelDP;
			}
		} else {
			inFactor = hMaxFactor;
		}
		final int panelWidthPX = (int) (wPanelDP * inFactor);
		final int panelHeightPX = (int) (hPanelDP * inFactor);
		final int cornerCloseButtonPaddingPX = (int) (cornerCloseButtonPaddingDP * inFactor);
		int innerWidthPX = (int) ((wPanelDP - panelMarginSideDP * 2) * inFactor);
		int innerWidthDP = (int) (innerWidthPX / metrics.density);
		// Rounds the width down to whole dp. Example: 300*3.148=944 px, which is 314 dp, back to
		// 942 px. The content height likewise goes from 787 to 262 dp, then 786 px.
		innerWidthPX = (int) (innerWidthDP * metrics.density);
		int contentHeightPX = (int) (250 * inFactor);
		int contentHeightDP = (int) (contentHeightPX / metrics.density);
		contentHeightPX = (int) (contentHeightDP * metrics.density);
		final int topBarHeightPX = (int) (topBarHeightDP * inFactor);

		LinearLayout ctntLayout = new LinearLayout(activity);
		ctntLayout.setOrientation(LinearLayout.VERTICAL); // ctntLayout aligns items vertically
		// A new two-element array; its length selects the gradient branch of
		// borderedBackgroundShape.
		int colors_dlog [] = new int [2];
		Drawable bgimg = controller.getDialogBackgroundImage();
		if (bgimg == null) {
			ctntLayout.setBackgroundDrawable(borderedBackgroundShape(colors_dlog, Color.WHITE));
		} else {
			ctntLayout.setBackgroundDrawable(bgimg);
		}

		// A clickable panel consumes taps, so taps inside it don't reach outerLayout's close
		// action.
		ctntLayout.setClickable(true);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(panelWidthPX, panelHeightPX);
		ctntLayout.setLayoutParams(layoutParams);
		ctntLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		RelativeLayout topbarLayout = new RelativeLayout(activity);
		LinearLayout.LayoutParams topbarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topBarHeightPX);
		topbarLayout.setLayoutParams(topbarParams);

		View.OnClickListener dialogCloseAction = new View.OnClickListener() {
			public void onClick(View view) {
				// Passes the controller's active touched spot with the close event.
				controller.dialogCloseButtonWasClicked(dialog, view, controller.getActiveDialogTouchedSpot());
			}
		};

		ImageView cornerCloseButton = new ImageView(activity);
		int btnSize = topBarHeightPX - cornerCloseButtonPaddingPX * 2;
		// The close button is twice as wide as it is tall. Example: a 100 px bar with 6 px padding
		// gives btnSize 88, so the button is 176x88.
		RelativeLayout.LayoutParams cornerCloseButtonParams = new RelativeLayout.LayoutParams(btnSize * 2, btnSize);

		cornerCloseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cornerCloseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cornerCloseButtonParams.rightMargin = cornerCloseButtonPaddingPX;
		cornerCloseButtonParams.bottomMargin = cornerCloseButtonPaddingPX;
		cornerCloseButton.setLayoutParams(cornerCloseButtonParams);
		Drawable closeImg = controller.getDialogCloseButtonImage();
		if (closeImg == null) {
			cornerCloseButton.setImageBitmap(
					_makeCloseButtonBitmap(btnSize * 2, btnSize, metrics));
		} else {
			cornerCloseButton.setImageDrawable(closeImg);
		}
		cornerCloseButton.setOnClickListener(dialogCloseAction);
		// Taps on the mask outside the panel close the dialog too.
		outerLayout.setOnClickListener(dialogCloseAction);
		outerLayout.setClickable(true);

		final FrameLayout imgAndDlFrame = new FrameLayout(activity);

		final CoverInfo coverInfo = new CoverInfo();

		// Created once per dialog and registered with the controller only when the image is
		// tapped.
		final DialogClickAgentResultListenerImpl clickentListener = new DialogClickAgentResultListenerImpl();
		clickentListener.coverInfo = coverInfo;
		clickentListener.buttonParent = imgAndDlFrame;

		final CoverInfo coverInfoForWaitImage = new CoverInfo();

		// 画像タップ時の処理
		View.OnClickListener imageClickListener = new View.OnClickListener() {
			// The cover is added first, so the "Connecting" overlay appears before the controller
			// handles the click.
			public void onClick(View view) {
				AdDialogBuilder.makeCoverForFrame(imgAndDlFrame, coverInfo);
				controller.setDialogClickAgentResultListener(clickentListener);
				controller.dialogImageWasClicked(dialog, view,
						controller.getActiveDialogTouchedSpot());
			}
		};

		ImageView contentView = new ImageView(activity);
		contentView.setOnClickListener(imageClickListener);
		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(innerWidthPX, contentHeightPX);
		contentParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		contentView.setLayoutParams(contentParams);
		// setOnClickListener above makes the view clickable, so this must follow it to keep taps
		// off until an image loads.
		contentView.setClickable(false); // default setting

		LinearLayout.LayoutParams imgAndDlFrameParams = new LinearLayout.LayoutParams( innerWidthPX, contentHeightPX);
		imgAndDlFrame.setLayoutParams(imgAndDlFrameParams);

		// optout 周り
		RelativeLayout bottombarLayout = new RelativeLayout(activity);
		LinearLayout.LayoutParams bottombarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (32 * inFactor));
		bottombarLayout.setLayoutParams(bottombarParams);

		View.OnClickListener optoutLinkTapAction = new View.OnClickListener() {
			public void onClick(View view) {
				controller.openOptoutInfoPage();
			}
		};

		ImageView optoutLinkButton = new ImageView(activity);
		int btnWidth = (int) (100 * metrics.density);
		// btnSize is reused here: the opt-out label is a fixed 100dp wide, but its height of 12
		// scaled units follows the panel.
		btnSize = (int) (12 * inFactor);
		RelativeLayout.LayoutParams optoutLinkButtonParams = new RelativeLayout.LayoutParams(btnWidth, btnSize);

		optoutLinkButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		optoutLinkButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Three times the close button's padding, which keeps it 6 px in the example above.
		optoutLinkButtonParams.leftMargin = cornerCloseButtonPaddingPX * 3;
		optoutLinkButtonParams.bottomMargin = 0;
		optoutLinkButton.setLayoutParams(optoutLinkButtonParams);

		optoutLinkButton.setImageBitmap(
				_makeOptoutLinkButtonBitmap(btnWidth, btnSize, metrics));
		optoutLinkButton.setOnClickListener(optoutLinkTapAction);

		dialog.setContentView(outerLayout);
		outerLayout.addView(ctntLayout);
		ctntLayout.addView(topbarLayout);
		topbarLayout.addView(cornerCloseButton);

		ctntLayout.addView(imgAndDlFrame);
		imgAndDlFrame.addView(contentView);
		// The wait cover shows the spot's alt text, and tapping it runs the same handler as the
		// image.
		makeCoverForWaitImage(imgAndDlFrame, innerWidthPX, contentHeightPX, coverInfoForWaitImage, spotInfo.getExpandAltText(), imageClickListener);
		DialogImageLoaderResultListenerImpl dialogImgLoaderListener = new DialogImageLoaderResultListenerImpl();
		dialogImgLoaderListener.contentView = contentView;
		dialogImgLoaderListener.coverInfoForWaitImage = coverInfoForWaitImage;
		dialogImgLoaderListener.controller = controller;
		controller.setDialogImageLoaderResultListener(dialogImgLoaderListener);
		// Added after contentView, so the cover is drawn over the image until the loader listener
		// removes it.
		imgAndDlFrame.addView(coverInfoForWaitImage.layout);
		ctntLayout.addView(bottombarLayout);

		bottombarLayout.addView(optoutLinkButton);

		return dialog;
	}

	/**
	 * Draws the close label into a transparent bitmap: a rounded fill, centred text and a thin
	 * outline.
	 */
	private static Bitmap _makeCloseButtonBitmap(int width, int height, DisplayMetrics metrics) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

		Path path = new Path();
		path.reset();
		RectF rect = new RectF(0.0f, 0.0f, width, height);
		float corner = 0.16f;
		// The corner radius is floor(16% of height); for example, height 88 gives 14 px.
		path.addRoundRect(rect,
				(float) Math.floor(rect.height()*corner),
				(float) Math.floor(rect.height()*corner),
				Path.Direction.CW);

		// Alpha (int)(0.80*255)=204 for the fill and text; the outline below uses 51.
		paint.setARGB((int) (0.80 * 255), 0xA3, 0xC4, 0xEF);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);

		paint.setARGB((int) (0.80 * 255), 0x33, 0x33, 0x33);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(11 * metrics.density); // closetext
		// The text baseline sits at 65% of the height, centred horizontally.
		canvas.drawText(AdDialogBuilder
				.getTitleOfCloseButton(), width / 2.0f, height * 0.65f, paint);

		paint.setARGB((int) (0.20 * 255), 0x00, 0x00, 0x00);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f * metrics.density);
		canvas.drawPath(path, paint);
		return bitmap;
	} // !_makeCloseButtonBitmap()

	/**
	 *  _makeOptoutLinkButtonBitmap() is a helper for createDialog().
	 */
	private static Bitmap _makeOptoutLinkButtonBitmap(int width, int height, DisplayMetrics metrics) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

		paint.setARGB((int) (0.80 * 255), 0x33, 0x33, 0x33); // text
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(9 * metrics.density);

		String text = "Ads by Asta" + TM_MARK_TEXT;
		// Left-aligned, with the baseline at 80% of the bitmap's height, so descenders stay inside
		// it.
		canvas.drawText(text, 0.0f, height * 0.80f, paint);
		return bitmap;
	} // !_makeOptoutLinkButtonBitmap()
} // !class AdDialogBuilder
