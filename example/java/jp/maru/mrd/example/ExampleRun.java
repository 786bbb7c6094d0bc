/*
 * Runs ExampleActivity in Robolectric against a local ad server. It waits until both list requests
 * were made and the first cell and the spot hold content, then taps the first icon and prints the
 * intent that opened. After the wall settings have been requested, it clicks the wall button and
 * prints the started activity or the dialog message.
 */
package jp.maru.mrd.example;

import static jp.maru.mrd.Waits.until;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import adserver.StandInAdServer;
import jp.maru.mrd.Waits;

/**
 * Runs the example app as Android would, in Robolectric, against the stand-in ad server: its ads
 * load, a person taps the first icon, then the wall button. (mvn -B -ntp test -Pexample)
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		final StandInAdServer server = StandInAdServer.start();
		System.out.println("stand-in ad server at " + server.baseUrl());
		final ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		Waits.showWindow(app);
		// Two list requests are expected: one from the IconLoader and one from the SpotLoader,
		// both under the media "example".
		until("the ads", () -> server.requests("example/mbget.cgi").size() >= 2
				&& Waits.field(app.cells[0], "_content") != null && Waits.field(app.spot, "_content") != null);
		Waits.pass(500);

		// The tap lands at one third of the cell's width and two thirds of its height.
		Waits.tap(app.cells[0], app.cells[0].getWidth() / 3f, app.cells[0].getHeight() * 2 / 3f);
		Intent opened = Waits.nextOpened(app.getApplication());
		System.out.println("tapping icon cell 1 opened " + opened.getAction() + " " + opened.getDataString());

		until("the wall settings", () -> server.requests("mediation/wall-mix/a").size() > 0);
		Waits.pass(500);
		app.wallButton.performClick();
		Intent wall = shadowOf(app).getNextStartedActivity();
		// Only one of the two results is printed; if neither an activity nor a dialog came up,
		// nothing is printed.
		if (wall != null) {
			System.out.println("the wall button opened " + wall.getComponent().getClassName());
		} else if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			System.out.println("the wall button opened the GameFeat wall: "
					+ shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}
}
