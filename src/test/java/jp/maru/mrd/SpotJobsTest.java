/*
 * Robolectric tests drive a Spot placed in an activity window through a SpotLoader against the
 * local StandInAdServer: loading, drawing and clearing, taps that open jump URLs unless a listener
 * vetoes them, popup dialogs, the privacy mark and notice, and a click followed by a conversion
 * broadcast. showSpot builds the shared setup that every test starts from, recording the loader's
 * callbacks in events in the order they arrive. Private state (content, session key, mark and
 * notice bounds) is read by reflection through Waits.field. Waits runs the main looper in step
 * with real time, so the SDK's background threads and its main-thread callbacks both make
 * progress.
 */
package jp.maru.mrd;

import static jp.maru.mrd.Waits.field;
import static jp.maru.mrd.Waits.tap;
import static jp.maru.mrd.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import adserver.StandInAdServer;

/**
 * A spot in an activity's window, loaded, tapped, its popup and info mark used; then its click
 * converted.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotJobsTest {
	/**
	 * Set once per class; StandInAdServer.start returns the same instance on every call, so all
	 * test classes share one server and one request log that is never cleared.
	 */
	static StandInAdServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInAdServer.start();
	}

	/**
	 * Both set by showSpot; JUnit makes a new instance per test, so events starts empty in every
	 * test.
	 */
	Activity activity;
	SpotLoader loader;
	final List<String> events = new ArrayList<String>();

	/**
	 * The spot joins the loader and gets its listener before loading starts, so no callback can be
	 * missed; each callback becomes one entry such as "receive Plain Spot", "fail" or "clear".
	 */
	Spot showSpot(String media) throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		loader = new SpotLoader(media, activity);
		final Spot spot = new Spot(activity);
		spot.addToLoader(loader);
		spot.setContentChangedListener(new Spot.ContentChangedListener() {
			public void spotDidReceiveContent(Spot s, SpotContent c) { events.add("receive " + c.getTitle()); }
			public void spotDidFailToLoad(Spot s) { events.add("fail"); }
			public void spotClearContent(Spot s) { events.add("clear"); }
		});
		LinearLayout root = new LinearLayout(activity);
		// 228 by 228 pixels, the same size as the bitmap the load test draws into.
		root.addView(spot, new LinearLayout.LayoutParams(228, 228));
		activity.setContentView(root);
		// Marks the window as visible, as the system would, before loading starts.
		Waits.showWindow(activity);
		loader.startLoading();
		// Waits up to 15 s for the first callback of any kind, so a test can then check whether it
		// was a receive or a fail.
		until("the spot's content", () -> !events.isEmpty());
		return spot;
	}

	/**
	 * Reads the private _content field; it is null again once the loader has cleared the spot.
	 */
	static SpotContent content(Spot spot) throws Exception {
		return field(spot, "_content");
	}

	/**
	 * Takes the next started activity without waiting and consumes it; null here shows that
	 * nothing was opened.
	 */
	Intent opened() {
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	Intent nextOpened() throws Exception {
		return Waits.nextOpened(activity.getApplication());
	}

	/**
	 * Builds the URL expected for a tap: base + media + "/jump.cgi?url=" + the Uri-encoded
	 * absolute landing URL (its ':' and '/' become %3A and %2F) + "&bt=g&ucd=" + the loader's
	 * current session key.
	 */
	String jumpUrl(String media, String landing) throws Exception {
		String session = field(loader, "_sessionKey");
		return server.baseUrl() + media + "/jump.cgi?url=" + Uri.encode(server.baseUrl() + landing)
				+ "&bt=g&ucd=" + session;
	}

	/**
	 * Depth-first and root first, children in index order, so positions in the list follow the
	 * view tree; the given list is filled and returned.
	 */
	static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views(((ViewGroup) root).getChildAt(i), type, found);
			}
		}
		return found;
	}

	/** The dialog's image views: close button, ad image, "Ads by" link. */
	static List<ImageView> imageViews(Dialog dialog) {
		return views(dialog.getWindow().getDecorView(), ImageView.class, new ArrayList<ImageView>());
	}

	@Test
	public void spotLoadsShowsAndClears() throws Exception {
		Spot spot = showSpot("spot-plain");
		assertEquals("receive Plain Spot", events.get(0));
		SpotContent c = content(spot);
		assertTrue(c.getHasEffect());
		assertNull(c.getExpandURL());
		Bitmap shown = Bitmap.createBitmap(228, 228, Bitmap.Config.ARGB_8888);
		spot.draw(new Canvas(shown));
		// The spot is drawn into an off-screen bitmap, and one pixel must have this exact colour.
		assertEquals(Color.rgb(0xf0, 0x90, 0x10), shown.getPixel(182, 160));

		// Stopping the loader must end with a "clear" callback and leave the spot without content.
		loader.stopLoading();
		assertEquals("clear", events.get(events.size() - 1));
		assertNull(content(spot));
	}

	@Test
	public void spotWhoseImageFailsIsReported() throws Exception {
		showSpot("icon-broken");
		// The first callback must be the failure; no receive comes before it.
		assertEquals("fail", events.get(0));
	}

	@Test
	public void tapOpensJumpUrlUnlessAListenerVetoes() throws Exception {
		Spot spot = showSpot("spot-plain");
		final List<String> asked = new ArrayList<String>();
		// ArrayList.add always returns true, so this listener returns false, and the test expects
		// no click.cgi request within 300 ms after such a tap.
		loader.setWillHandleTapOnSpotListener(s -> !asked.add("tap"));
		tap(spot, 114, 80);
		Waits.pass(300);
		assertEquals(0, server.requests("spot-plain/click.cgi").size());

		loader.setWillHandleTapOnSpotListener(null);
		// This listener also returns false; the click is still reported, the listener gets the
		// landing URL the click led to, and no activity is started.
		loader.setWillOpenURLListener((url, s) -> !asked.add(url));
		tap(spot, 114, 80);
		until("the click", () -> asked.size() == 2);
		assertEquals(server.baseUrl() + "lp/plain", asked.get(1));
		assertNull(opened());

		// 1.1 s pass before the next tap, the same gap the popup test leaves before its second
		// tap.
		Waits.pass(1100);
		loader.setWillOpenURLListener(null);
		tap(spot, 114, 80);
		assertEquals(jumpUrl("spot-plain", "lp/plain"), nextOpened().getDataString());
		// Two clicks are expected: the tap whose URL was vetoed and this one, but not the tap
		// vetoed first.
		assertEquals(2, server.requests("spot-plain/click.cgi").size());
	}

	@Test
	public void popupShowsImageAndItsTapOpensLandingPage() throws Exception {
		Spot spot = showSpot("spot-popup");
		loader.setDialogDidCreatedListener((d, s) -> events.add("created"));
		loader.setDialogDidShowListener((d, s) -> events.add("shown"));
		loader.setWillHandleDialogClickedListener((d, s) -> events.add("clicked"));
		final List<String> openAsked = new ArrayList<String>();
		loader.setWillOpenURLAfterOpenDialogListener((url, s) -> openAsked.add(url));
		tap(spot, 114, 80);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog is already showing when tap returns, with the created and shown callbacks
		// fired in that order.
		assertEquals("[receive Popup Spot, created, shown]", events.toString());

		// Index 1 in tree order is the ad image, between the close button and the link.
		final ImageView image = imageViews(dialog).get(1);
		// The image must have its drawable, and every other child of its frame must be gone,
		// before it is clicked.
		until("the popup image", () -> image.getDrawable() != null && image.getParent() != null
				&& ((ViewGroup) image.getParent()).getChildCount() == 1);
		assertTrue(image.isClickable());
		image.performClick();
		// One click on the image opens the jump URL, dismisses the dialog, fires the clicked
		// listener, passes the landing URL once to the open listener and sends click2nd.cgi with
		// the ad's key.
		assertEquals(jumpUrl("spot-popup", "lp/pop"), nextOpened().getDataString());
		assertFalse(dialog.isShowing());
		assertEquals("clicked", events.get(events.size() - 1));
		assertEquals("[" + server.baseUrl() + "lp/pop]", openAsked.toString());
		assertEquals("k-pop", server.requests("spot-popup/click2nd.cgi").get(0).param("key"));
	}

	@Test
	public void popupGifAnimatesAndCloseButtonOptoutAndCloseDialogWork() throws Exception {
		Spot spot = showSpot("spot-popgif");
		// The animated popup content reports two images.
		assertEquals(2, content(spot).getImageCount());
		loader.setWillHandleDialogCloseButtonClickedListener((d, s) -> events.add("close"));
		tap(spot, 114, 80);
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<ImageView> views = imageViews(dialog);
		final ImageView image = views.get(1);
		// The popup image turns into a running two-frame AnimationDrawable.
		until("the popup animation", () -> image.getDrawable() instanceof AnimationDrawable
				&& ((AnimationDrawable) image.getDrawable()).isRunning());
		assertEquals(2, ((AnimationDrawable) image.getDrawable()).getNumberOfFrames());

		// Index 2 opens the opt-out page and index 0 closes the dialog through the close listener.
		views.get(2).performClick();
		assertEquals(SpotLoader.optoutInformationUrl(), nextOpened().getDataString());
		views.get(0).performClick();
		assertEquals("close", events.get(events.size() - 1));
		assertFalse(dialog.isShowing());

		Waits.pass(1100);
		tap(spot, 114, 80);
		Dialog second = ShadowDialog.getLatestDialog();
		assertTrue(second.isShowing());
		// closeDialog dismisses a showing popup from the loader's side.
		loader.closeDialog();
		assertFalse(second.isShowing());
	}

	@Test
	public void popupWhoseClickGotNoLandingPageSaysSoOnTheCover() throws Exception {
		Spot spot = showSpot("spot-nolanding");
		tap(spot, 114, 80);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final ImageView image = imageViews(dialog).get(1);
		// The image becomes clickable once its popup content has loaded.
		until("the popup image", () -> image.isClickable());
		image.performClick();
		final ViewGroup frame = (ViewGroup) image.getParent();
		// Clicking shows a cover in the image's frame whose first TextView reads "Connecting ...";
		// the server answers click.cgi with 404 when an ad has no landing URL, and the text must
		// then change.
		assertEquals("Connecting ...", views(frame, TextView.class, new ArrayList<TextView>()).get(0).getText().toString());
		until("the cover's failure text", () -> !views(frame, TextView.class, new ArrayList<TextView>()).get(0)
				.getText().toString().startsWith("Connecting"));
		// After the failure the dialog stays open and nothing is opened.
		assertTrue(dialog.isShowing());
		assertNull(opened());
	}

	@Test
	public void spotRemovedFromItsLoaderIgnoresTapsOnItAndItsNotice() throws Exception {
		Spot spot = showSpot("spot-plain");
		// removeFromLoader returns true here; afterwards neither a tap on the spot nor one on its
		// notice bounds may open anything or send a click within 300 ms, and the spot stays
		// enabled.
		assertTrue(spot.removeFromLoader());
		tap(spot, 114, 80);
		assertTrue(spot.isEnabled());
		Rect notice = field(spot, "_privacyNoticeBounds");
		tap(spot, notice.centerX(), notice.centerY());
		Waits.pass(300);
		assertNull(opened());
		assertEquals(0, server.requests("spot-plain/click.cgi").size());
	}

	@Test
	public void infoMarkShowsNoticeThatOpensOptout() throws Exception {
		final Spot spot = showSpot("spot-plain");
		// The notice shown after loading must hide first, which sets _privacyNoticeShowStarted
		// back to 0.
		until("the first notice to hide", () -> (Long) field(spot, "_privacyNoticeShowStarted") == 0);
		Rect mark = field(spot, "_privacyMarkBounds");
		tap(spot, mark.centerX(), mark.centerY());
		// A tap on the mark starts the notice again, so the field becomes positive, and a tap on
		// the notice opens the opt-out URL.
		assertTrue((Long) field(spot, "_privacyNoticeShowStarted") > 0);
		Rect notice = field(spot, "_privacyNoticeBounds");
		tap(spot, notice.centerX(), notice.centerY());
		assertEquals(SpotLoader.optoutInformationUrl(), nextOpened().getDataString());
	}

	@Test
	public void clickThenConversionBroadcastIsReportedAndItsRecordRemoved() throws Exception {
		Spot spot = showSpot("spot-plain");
		tap(spot, 114, 80);
		// The tap's opened URL is consumed; the tap must also store a record in shared preferences
		// whose text starts with the session key and a tab.
		nextOpened();
		final String session = field(loader, "_sessionKey");
		final SharedPreferences records = activity.getSharedPreferences("jp.maru.mrd.records", 0);
		assertTrue(records.getString("records", "").startsWith(session + "\t"));

		activity.sendOrderedBroadcast(new Intent(CvReceiver.ACTION_CV)
				.putExtra(CvReceiver.KEY_PROMOTION_CODE, "promo-plain")
				.putExtra(CvReceiver.KEY_PROMOTION_PACKAGE, "com.example.advertiser"), null);
		// Running the main looper delivers the broadcast; the receiver must then have started
		// CvReporter.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(CvReporter.class.getName(), service.getComponent().getClassName());
		// Just before it, the service gets the conversion of a promotion that was not clicked.
		Intent other = new Intent(service).putExtra(CvReceiver.KEY_PROMOTION_CODE, "promo-lost")
				.putExtra(CvReceiver.KEY_PROMOTION_PACKAGE, "com.example.other");
		// The service first handles the unclicked promotion (start id 1) and then, via withIntent,
		// the real broadcast intent (start id 2).
		Robolectric.buildService(CvReporter.class, other).create().startCommand(0, 1).withIntent(service)
				.startCommand(0, 2);

		// The server logs a conversion only for a promotion clicked under that session key, as
		// "promotion/session".
		until("the conversion", () -> server.conversions().contains("promo-plain/" + session));
		// Once the conversion is reported, the record for that session must disappear from the
		// preferences.
		until("the used record's removal", () -> !records.getString("records", "").contains(session));
	}
}
