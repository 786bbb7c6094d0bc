/*
 * Puts icon cells into a real activity window in Robolectric and drives them against a local ad
 * server. Each test picks a media name that the server answers in its own way. The Waits helpers
 * poll for conditions, read private fields and simulate taps, so the tests check loading, drawing,
 * failure, clicks and the privacy notice as an app would meet them.
 */
package jp.maru.mrd;

import static jp.maru.mrd.Waits.field;
import static jp.maru.mrd.Waits.tap;
import static jp.maru.mrd.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.widget.LinearLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import adserver.StandInAdServer;

/** Icon cells in an activity's window, loaded, tapped and informed as an app does it. */
@RunWith(RobolectricTestRunner.class)
public class IconJobsTest {
	/**
	 * One server serves every test in the class and is started before them.
	 */
	static StandInAdServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInAdServer.start();
	}

	/**
	 * Counts failure callbacks and still runs IconCell's own handling.
	 */
	static class CountingCell extends IconCell {
		final AtomicInteger failures = new AtomicInteger();

		CountingCell(Activity a) {
			super(a);
		}

		@Override
		public void iconLoaderDidFailToLoad(IconLoader<Integer> loader, Integer key) {
			failures.incrementAndGet();
			super.iconLoaderDidFailToLoad(loader, key);
		}
	}

	Activity activity;
	IconLoader<Integer> loader;

	/**
	 * Each call builds a new activity and overwrites the activity and loader fields, so a caller
	 * that needs an earlier loader must keep it.
	 */
	CountingCell showCell(String media) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		loader = new IconLoader<Integer>(media, activity);
		CountingCell cell = new CountingCell(activity);
		cell.addToIconLoader(loader);
		LinearLayout root = new LinearLayout(activity);
		root.addView(cell, new LinearLayout.LayoutParams(150, 150));
		activity.setContentView(root);
		Waits.showWindow(activity);
		return cell;
	}

	/**
	 * A null _content means the cell shows nothing.
	 */
	static IconContent content(IconCell cell) throws Exception {
		return field(cell, "_content");
	}

	Intent nextOpened() throws Exception {
		return Waits.nextOpened(activity.getApplication());
	}

	@Test
	public void iconsLoadAndShowPngAndAnimatedGif() throws Exception {
		final IconCell png = showCell("icon-png");
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("age", "20");
		loader.setUserAttributes(attrs);
		assertTrue(loader.startLoading());
		// The png loader is kept because the next showCell replaces the loader field.
		IconLoader<Integer> pngLoader = loader;
		final IconCell gif = showCell("icon-gif");
		loader.startLoading();
		until("both icons", () -> content(png) != null && content(gif) != null);

		assertEquals("Red Apps", content(png).getTitle());
		Bitmap shown = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		png.draw(new Canvas(shown));
		Rect icon = field(png, "_iconBounds");
		// The pixel 10 px inside the icon's left edge at its vertical centre must be the icon's
		// colour.
		assertEquals(Color.rgb(0xd0, 0x20, 0x20), shown.getPixel(icon.left + 10, icon.centerY()));
		// The attributes reach the server as Base64 of "age=20" in the X-Mrd-User-Attributes
		// header.
		assertEquals(Base64.encodeToString("age=20".getBytes(), Base64.NO_WRAP),
				server.requests("icon-png/mbget.cgi").get(0).headers.getFirst("X-Mrd-User-Attributes"));
		assertEquals("Blue Games", content(gif).getTitle());
		assertEquals(2, content(gif).getImageCount());
		// The GIF has two frames, so the cell must move on to frame index 1.
		until("the second GIF frame", () -> (Integer) field(gif, "_curFrame") == 1);

		// Stopping the loader must clear the cell's content.
		pngLoader.stopLoading();
		until("the cleared cell", () -> content(png) == null);
	}

	@Test
	public void iconWhoseImageFailsReachesDidFailToLoad() throws Exception {
		final CountingCell cell = showCell("icon-broken");
		loader.startLoading();
		until("the failure", () -> cell.failures.get() > 0);
		assertNull(content(cell));
	}

	@Test
	public void listAnswered404LeavesTheCellEmptyWithoutFailure() throws Exception {
		CountingCell cell = showCell("no-such-media");
		loader.startLoading();
		// A 404 on the list is polled for, then given 500 ms: the cell stays empty and no failure
		// is reported.
		until("the list request", () -> server.requests("no-such-media/mbget.cgi").size() > 0);
		Waits.pass(500);
		assertNull(content(cell));
		assertEquals(0, cell.failures.get());
	}

	@Test
	public void tapOpensJumpUrlRecordsClickAndIgnoresSecondTap() throws Exception {
		final IconCell cell = showCell("icon-png");
		loader.startLoading();
		until("the icon", () -> content(cell) != null);

		// Two taps yield one opened intent and one click request. The intent opens jump.cgi with
		// the encoded landing URL, bt=g and the loader's session key, and a click record starting
		// with that key is stored.
		tap(cell, 40, 100);
		tap(cell, 40, 100);
		Intent opened = nextOpened();
		String session = field(loader, "_sessionKey");
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(server.baseUrl() + "icon-png/jump.cgi?url=" + Uri.encode(server.baseUrl() + "lp/red")
				+ "&bt=g&ucd=" + session, opened.getDataString());
		assertEquals(1, server.requests("icon-png/click.cgi").size());
		assertTrue(new CvStorage(activity).getClickRecordsAndClean().startsWith(session + "\t"));
	}

	@Test
	public void cellRemovedFromItsLoaderIgnoresTapsOnItAndItsNotice() throws Exception {
		final IconCell cell = showCell("icon-png");
		loader.startLoading();
		until("the icon", () -> content(cell) != null);
		// After removal, taps on the icon, the mark and the notice start nothing, and the cell
		// stays enabled.
		assertTrue(cell.removeFromIconLoader());

		tap(cell, 40, 100);
		assertTrue(cell.isEnabled());
		Rect mark = field(cell, "_privacyMarkBounds");
		tap(cell, mark.centerX(), mark.centerY());
		Rect notice = field(cell, "_privacyNoticeBounds");
		tap(cell, notice.centerX(), notice.centerY());
		Waits.pass(300);
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
	}

	@Test
	public void infoMarkShowsNoticeThatOpensOptoutAndHides() throws Exception {
		final IconCell cell = showCell("icon-png");
		loader.startLoading();
		until("the icon", () -> content(cell) != null);

		Rect mark = field(cell, "_privacyMarkBounds");
		tap(cell, mark.centerX(), mark.centerY());
		// A tap on the mark sets the notice start time. A tap on the notice opens only the opt-out
		// URL, and a second tap on the mark sets the time back to 0.
		assertTrue((Long) field(cell, "_privacyNoticeShowStarted") > 0);
		Rect notice = field(cell, "_privacyNoticeBounds");
		tap(cell, notice.centerX(), notice.centerY());
		assertEquals(IconLoader.optoutInformationUrl(), nextOpened().getDataString());
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

		tap(cell, mark.centerX(), mark.centerY());
		until("the notice to hide", () -> (Long) field(cell, "_privacyNoticeShowStarted") == 0);
	}
}
