/*
 * Robolectric tests of MrdAstaWallActivity. Started with an "id" extra, it fills twenty icons from
 * the server and hides its loading views; the test then uses the privacy mark, an icon and the
 * close button. Without an id only the loading views show and Back finishes it. A landscape
 * qualifier must select a layout whose icon rows hold five children. Views are found by resource
 * id names, so renaming an id in the layouts breaks these tests.
 */
package jp.maru.mrd.astawall;

import static jp.maru.mrd.Waits.tap;
import static jp.maru.mrd.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import adserver.StandInAdServer;
import jp.maru.mrd.IconLoader;
import jp.maru.mrd.Waits;

/** The icon wall screen opens, fills its icons from the server and is used as a person would. */
@RunWith(RobolectricTestRunner.class)
public class AstaWallJobTest {
	static StandInAdServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInAdServer.start();
	}

	/**
	 * Resolves the id name through the app's resources at run time instead of a compiled R
	 * constant.
	 */
	static View view(MrdAstaWallActivity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	@Test
	public void wallFillsIconsAndItsMarkIconAndCloseWork() throws Exception {
		ActivityController<MrdAstaWallActivity> controller = Robolectric.buildActivity(MrdAstaWallActivity.class,
				new Intent().putExtra("id", "wall-ast")).setup();
		final MrdAstaWallActivity wall = controller.get();
		FrameLayout title = (FrameLayout) view(wall, "mrd_asta_wall_title");
		assertTrue(title.getBackground() instanceof GradientDrawable);

		final ViewGroup[] icons = new ViewGroup[20];
		for (int i = 0; i < 20; i++) {
			icons[i] = (ViewGroup) view(wall, "mrd_asta_wall_icon" + (i + 1));
		}
		// Waits until every one of the twenty icons has a drawable in its "iconImage" child.
		until("all twenty icons", () -> {
			for (ViewGroup icon : icons) {
				if (((ImageView) icon.findViewWithTag("iconImage")).getDrawable() == null) {
					return false;
				}
			}
			return true;
		});
		String firstTitle = ((TextView) icons[0].findViewWithTag("title")).getText().toString();
		// Either of two titles is accepted for the first icon, so the test does not rely on which
		// ad comes first.
		assertTrue(firstTitle, firstTitle.equals("Red Apps") || firstTitle.equals("Blue Games"));
		assertEquals(View.GONE, view(wall, "mrd_asta_wall_loading").getVisibility());
		assertEquals(View.GONE, view(wall, "mrd_asta_wall_progressbar").getVisibility());

		// The privacy mark is the first child of the title bar's first child, and a tap at (10, 5)
		// inside it opens the opt-out URL.
		View mark = ((ViewGroup) title.getChildAt(0)).getChildAt(0);
		assertTrue(mark instanceof MrdAstaWallPrivacyMark);
		tap(mark, 10, 5);
		assertEquals(IconLoader.optoutInformationUrl(), Waits.nextOpened(wall.getApplication()).getDataString());

		icons[0].performClick();
		String jump = Waits.nextOpened(wall.getApplication()).getDataString();
		// Clicking an icon opens the jump URL of the wall-ast media.
		assertTrue(jump, jump.startsWith(server.baseUrl() + "wall-ast/jump.cgi?url="));

		((Button) ((ViewGroup) view(wall, "mrd_asta_wall_title").getParent()).getChildAt(2)).performClick();
		// The close button, the third child of the title's parent, finishes the activity; the
		// controller then runs the rest of the lifecycle.
		assertTrue(wall.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void withoutIdOnlyLoadingShowsAndBackFinishes() {
		MrdAstaWallActivity wall = Robolectric.buildActivity(MrdAstaWallActivity.class).setup().get();
		// With no id, the loading views stay visible and no icon gets an image.
		assertEquals(View.VISIBLE, view(wall, "mrd_asta_wall_loading").getVisibility());
		assertEquals(View.VISIBLE, view(wall, "mrd_asta_wall_progressbar").getVisibility());
		assertNull(((ImageView) view(wall, "mrd_asta_wall_icon1").findViewWithTag("iconImage")).getDrawable());
		// A single key-down of Back is enough to finish.
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(wall.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeUsesTheLandscapeLayout() {
		MrdAstaWallActivity wall = Robolectric.buildActivity(MrdAstaWallActivity.class).setup().get();
		assertNotNull(view(wall, "mrd_asta_wall_icon20"));
		// In landscape, the first icon's row holds five views, and an icon20 view exists.
		assertEquals(5, ((ViewGroup) view(wall, "mrd_asta_wall_icon1").getParent()).getChildCount());
	}
}
