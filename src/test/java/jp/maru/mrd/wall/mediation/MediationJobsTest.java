/*
 * Tests WallMediationLoader against the server's mediation table. loaded() shows that showWall
 * does nothing before loading, starts loading, and waits until the private _maxWeightPosition
 * turns positive as the sign that the settings were read. Each test then checks what showWall
 * opens for its media: the icon wall activity, the HTML wall activity or a dialog. A media without
 * settings must be asked again and never show a wall.
 */
package jp.maru.mrd.wall.mediation;

import static jp.maru.mrd.Waits.field;
import static jp.maru.mrd.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import adserver.StandInAdServer;
import jp.maru.mrd.astawall.MrdAstaWallActivity;

/** The mediation settings are loaded and showWall opens the wall of a provider picked by weight. */
@RunWith(RobolectricTestRunner.class)
public class MediationJobsTest {
	static StandInAdServer server;
	/**
	 * Created for each test instance, so every test has its own activity and its own
	 * started-activity queue.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInAdServer.start();
	}

	WallMediationLoader loaded(String media) throws Exception {
		final WallMediationLoader loader = new WallMediationLoader(media);
		// Before any settings have loaded, showWall returns false and opens nothing.
		assertFalse(loader.showWall(activity));
		assertTrue(loader.startLoading(activity));
		until("the mediation settings", () -> (Integer) field(loader, "_maxWeightPosition") > 0);
		return loader;
	}

	Intent opened() {
		// Takes and consumes the next activity this activity started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void astProviderOpensTheIconWallForTheMedia() throws Exception {
		assertTrue(loaded("wall-ast").showWall(activity));
		Intent intent = opened();
		assertEquals(MrdAstaWallActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("wall-ast", intent.getStringExtra("id"));
	}

	@Test
	public void zeroWeightIsNeverPickedAndApplipromotionOpensItsHtml() throws Exception {
		WallMediationLoader loader = loaded("wall-html");
		// Twenty draws in a row must all pick the HTML provider, so the zero-weight entry in this
		// media's settings is never chosen.
		for (int i = 0; i < 20; i++) {
			assertTrue(loader.showWall(activity));
			Intent intent = opened();
			assertEquals(WallWebViewActivity.class.getName(), intent.getComponent().getClassName());
			assertTrue(intent.getStringExtra("html").contains("mrdwall://closeview"));
		}
	}

	@Test
	public void gamefeatProviderShowsTheGameFeatWall() throws Exception {
		assertTrue(loaded("wall-gf").showWall(activity));
		AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(wall.isShowing());
		// The message of the shown AlertDialog must be the GameFeat provider's parameter for this
		// media.
		assertEquals("gf-wall-7", shadowOf(wall).getMessage().toString());
	}

	@Test
	public void errorAnswerIsRetriedAndLeavesNoWall() throws Exception {
		// The server answers 404 for a media with no mediation rows; loading must retry at least
		// once and still leave showWall returning false.
		WallMediationLoader loader = new WallMediationLoader("wall-none");
		loader.startLoading(activity);
		until("a retry", () -> server.requests("mediation/wall-none/a").size() >= 2);
		assertFalse(loader.showWall(activity));
	}
}
