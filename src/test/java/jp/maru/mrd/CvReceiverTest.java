/*
 * Tests the click records kept by CvStorage in the shared preferences "jp.maru.mrd.records", and
 * CvReceiver's answers to ordered broadcasts. send addresses CvReceiver by class, gives a Result
 * as the final receiver, idles the main looper so the broadcast is delivered, and returns the
 * result data CvReceiver set.
 */
package jp.maru.mrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The click records and the receiver's relays that conversion reports rest on. */
@RunWith(RobolectricTestRunner.class)
public class CvReceiverTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The last receiver of the ordered broadcast; getResultData returns what CvReceiver left.
	 */
	static class Result extends BroadcastReceiver {
		String data;

		@Override
		public void onReceive(Context context, Intent intent) {
			data = getResultData();
		}
	}

	String send(int subAction, String pkg, String session, long timestamp) {
		Intent intent = new Intent().setClassName(app, CvReceiver.class.getName())
				.putExtra(CvReceiver.SUB_ACTION_NAME, subAction)
				.putExtra(CvReceiver.KEY_PROMOTION_PACKAGE, pkg)
				.putExtra(CvReceiver.KEY_SESSION, session)
				.putExtra(CvReceiver.KEY_TIMESTAMP, timestamp);
		Result result = new Result();
		app.sendOrderedBroadcast(intent, null, result, null, 0, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		return result.data;
	}

	/**
	 * Records are stored as "session\ttimestamp\n" lines, next to the time of the last click.
	 */
	void setRecords(String records, long lastClick) {
		app.getSharedPreferences("jp.maru.mrd.records", 0).edit()
				.putString("records", records).putLong("lastClickTime", lastClick).commit();
	}

	@Test
	public void recordsExpireAfter48HoursAndRelayOnePerSession() {
		long now = System.currentTimeMillis();
		long hour = 3600 * 1000L;
		setRecords("s1\t" + (now - hour) + "\ns2\t" + (now - 2 * hour) + "\ns1\t" + (now - 3 * hour)
				+ "\nold\t" + (now - 49 * hour) + "\n", now - hour);
		// The returned records drop the 49-hour record and keep only the newest s1. The stored
		// string, checked next, loses only the expired record and keeps the older s1.
		assertEquals("s1\t" + (now - hour) + "\ns2\t" + (now - 2 * hour) + "\n",
				new CvStorage(app).getClickRecordsAndClean());
		assertEquals("s1\t" + (now - hour) + "\ns2\t" + (now - 2 * hour) + "\ns1\t" + (now - 3 * hour) + "\n",
				app.getSharedPreferences("jp.maru.mrd.records", 0).getString("records", null));

		setRecords("s1\t" + (now - 49 * hour) + "\n", now - 49 * hour);
		// When every record is expired, the result is the empty string.
		assertEquals("", new CvStorage(app).getClickRecordsAndClean());
	}

	@Test
	public void eachPackageIsRelayedOnceUntilUnmarkedAndUsedRecordsAreRemoved() {
		CvStorage.addSession("s1", app);
		String records = app.getSharedPreferences("jp.maru.mrd.records", 0).getString("records", null);
		// addSession stamps the record with the current time, so the timestamp is parsed back from
		// the stored line.
		long timestamp = Long.parseLong(records.split("\t")[1].trim());

		// A package gets the prefix plus the records on its first relay and only the prefix on a
		// repeat. Another package gets the records again, and after SUB_ACTION_REMOVE_PACKAGE so
		// does the first one.
		assertEquals("jp.maru.mrd##" + records, send(CvReceiver.SUB_ACTION_RELAY, "p.one", null, 0));
		assertEquals("jp.maru.mrd##", send(CvReceiver.SUB_ACTION_RELAY, "p.one", null, 0));
		assertEquals("jp.maru.mrd##" + records, send(CvReceiver.SUB_ACTION_RELAY, "p.two", null, 0));
		send(CvReceiver.SUB_ACTION_REMOVE_PACKAGE, "p.one", null, 0);
		assertEquals("jp.maru.mrd##" + records, send(CvReceiver.SUB_ACTION_RELAY, "p.one", null, 0));

		// A record is removed only when both session and timestamp match; one millisecond off
		// leaves it.
		send(CvReceiver.SUB_ACTION_REMOVE_RECORD, null, "s1", timestamp + 1);
		assertEquals(records, new CvStorage(app).getClickRecordsAndClean());
		send(CvReceiver.SUB_ACTION_REMOVE_RECORD, null, "s1", timestamp);
		assertEquals("", new CvStorage(app).getClickRecordsAndClean());
	}

	@Test
	public void conversionWithBadExtrasIsRefused() {
		// A code with a space, a package with a slash, a missing code and an empty package each
		// start no service; a valid code and package start one that carries the code.
		for (String[] extras : new String[][] {{"promo 1", "com.example.app"}, {"promo1", "com/example"},
				{null, "com.example.app"}, {"promo1", ""}}) {
			Intent intent = new Intent(CvReceiver.ACTION_CV).putExtra(CvReceiver.KEY_PROMOTION_PACKAGE, extras[1]);
			if (extras[0] != null) {
				intent.putExtra(CvReceiver.KEY_PROMOTION_CODE, extras[0]);
			}
			app.sendOrderedBroadcast(intent, null);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(app).getNextStartedService());
		}
		app.sendOrderedBroadcast(new Intent(CvReceiver.ACTION_CV)
				.putExtra(CvReceiver.KEY_PROMOTION_CODE, "promo-1")
				.putExtra(CvReceiver.KEY_PROMOTION_PACKAGE, "com.example.app"), null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertEquals("promo-1", service.getStringExtra(CvReceiver.KEY_PROMOTION_CODE));
	}
}
