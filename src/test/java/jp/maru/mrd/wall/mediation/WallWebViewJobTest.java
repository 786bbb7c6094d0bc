package jp.maru.mrd.wall.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The HTML wall screen shows its page and follows its links. */
@RunWith(RobolectricTestRunner.class)
public class WallWebViewJobTest {
	/**
	 * Holds one market link and the close link that the client must handle.
	 */
	static final String HTML = "<html><body><a href=\"market://details?id=a.b\">Get</a>"
			+ " <a href=\"mrdwall://closeview\">Close</a></body></html>";

	static WallWebViewActivity open(String html) {
		Intent intent = new Intent();
		if (html != null) {
			intent.putExtra("html", html);
		}
		return Robolectric.buildActivity(WallWebViewActivity.class, intent).setup().get();
	}

	static ViewGroup content(WallWebViewActivity a) {
		return (ViewGroup) a.findViewById(android.R.id.content);
	}

	@Test
	public void showsHtmlAndFollowsMarketHttpAndCloseLinks() {
		WallWebViewActivity wall = open(HTML);
		WebView web = (WebView) content(wall).getChildAt(0);
		// The exact extra text must reach loadDataWithBaseURL.
		assertEquals(HTML, shadowOf(web).getLastLoadDataWithBaseURL().data);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Finishing the first page dismisses the loading dialog.
		client.onPageFinished(web, "file:///asset/");
		assertFalse(loading.isShowing());
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=a.b"));
		Intent market = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=a.b", market.getDataString());
		// An http link is left to the WebView, and finishing it keeps the dialog hidden.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:28451/lp/red"));
		client.onPageFinished(web, "http://127.0.0.1:28451/lp/red");
		assertFalse(loading.isShowing());

		assertFalse(wall.isFinishing());
		// The close link finishes the activity; its return value is not checked.
		client.shouldOverrideUrlLoading(web, "mrdwall://closeview");
		assertTrue(wall.isFinishing());
	}

	@Test
	public void backFinishes() {
		WallWebViewActivity wall = open(HTML);
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(wall.isFinishing());
	}

	@Test
	public void withoutHtmlNothingIsShown() {
		// Passing null leaves the "html" extra out entirely.
		assertEquals(0, content(open(null)).getChildCount());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
