package jp.maru.mrd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the main looper, its clock kept with real time, while the SDK's threads work. */
public final class Waits {
	private Waits() {
	}

	public static void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			pass(50);
		}
	}

	/** Waits for the next activity that the app starts, such as a URL opened. */
	public static Intent nextOpened(Application app) throws Exception {
		final Intent[] opened = new Intent[1];
		until("an opened URL", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
		return opened[0];
	}

	/** Lets the given time pass for the threads and the main looper alike. */
	public static void pass(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 25) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
	}

	/**
	 * Robolectric's window session leaves an activity's window app-invisible (GONE), where Android
	 * shows it: tell the window that it is visible, as the system does.
	 */
	public static void showWindow(Activity activity) {
		Object root = activity.getWindow().getDecorView().getViewRootImpl();
		ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void tap(View view, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	public static <T> T field(Object owner, String name) {
		return ReflectionHelpers.getField(owner, name);
	}
}
