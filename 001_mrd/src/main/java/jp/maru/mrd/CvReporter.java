/*
 * Reports one conversion per intent by gathering click records from every app that has a receiver
 * for the conversion action. The records are then sent to the server, newest click first.
 * onHandleIntent resets the shared fields, counts the receivers, and sends each of them an ordered
 * relay broadcast whose final result arrives in ClickRecordReceiver. ClickRecordReceiver adds the
 * records under the instance lock and counts down. CvSend then runs on the worker thread: it waits
 * for every reply or for five minutes, and sends a SendConversion request for each record in turn.
 * Afterwards it tells the media app to remove the used record, or tells every app to drop the
 * promotion's checked mark.
 */
package jp.maru.mrd;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class CvReporter extends IntentService {

	/** CV送信結果のエラー種別 */
	private static final int CVReporterError_NoError = 0;
	private static final int CVReporterError_NotFound = 1;
	private static final int CVReporterError_PromotionClosed = 2;
	private static final int CVReporterError_ReportDuplicated = 3;
	private static final int CVReporterError_InvalidFormat = 4;

	/**
	 * Keyed by session key, so the same session relayed by two apps keeps only the record added
	 * last. It is filled from receiver callbacks and read by the worker, so access is synchronized
	 * on this instance.
	 */
	private HashMap<String, ClickRecord> _records = new HashMap<String, ClickRecord>();
	/**
	 * Set to the number of relay targets, then decremented once per reply; CvSend stops waiting
	 * when it reaches 0. It is volatile so the waiting thread sees updates made by the receiver
	 * callbacks.
	 */
	private volatile int _waitingReceiveCount = -1;
	private String _actionName = CvReceiver.ACTION_CV;
	private long _cvSenttime;

	public CvReporter() {

		super("CvReporter");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// 交換するIntentの情報を取る
		_actionName = intent.getStringExtra(CvReceiver.KEY_ACTION_NAME);
		// -1 when the triggering broadcast carried no sent time; it is passed to the server as
		// bctime.
		_cvSenttime = intent.getLongExtra(CvReceiver.KEY_PROMOTION_SENTTIME, -1);
		String promotionCode = intent.getStringExtra(CvReceiver.KEY_PROMOTION_CODE);
		String promotionPackage = intent.getStringExtra(CvReceiver.KEY_PROMOTION_PACKAGE);
		synchronized (this) {
			_records.clear();
		}

		// 引数に合ったブロードキャストレシーバを取得して、個数を控える
		List<ResolveInfo> list = getPackageManager().queryBroadcastReceivers(new Intent(_actionName), 0);
		// The count is set before any broadcast is sent, so replies that arrive while the loop is
		// still sending are counted against it.
		_waitingReceiveCount = list.size();

		if (Config.LOG_LEVEL_ > 1) Log.v("mrd", "CvReporter target act:" + _actionName + ",bcReceiverCnt:" + _waitingReceiveCount + ",prCode:" + promotionPackage);
		
		// 取得した個数分、ブロードキャストする
		for (ResolveInfo info : list) {
			
			// ブロードキャストするIntentについて
			Intent broadcastIntent = new Intent();
			
			// The broadcast targets the class CvReceiver in each found package and carries no
			// action. The remote receiver therefore takes the relay branch rather than starting
			// its own report.
			broadcastIntent.setPackage(info.activityInfo.packageName);
			broadcastIntent.setClassName(info.activityInfo.packageName, CvReceiver.class.getName());
			broadcastIntent.putExtra(CvReceiver.SUB_ACTION_NAME, CvReceiver.SUB_ACTION_RELAY);
			broadcastIntent.putExtra(CvReceiver.KEY_PROMOTION_PACKAGE, promotionPackage);
			
			// 結果を受け取るBroadcastReceiver
			BroadcastReceiver br = new ClickRecordReceiver();
			// ブロードキャストする
			sendOrderedBroadcast(broadcastIntent, null, br, null, 0, null, null);
		}
				
		// Sends here, so the next intent waits until this conversion is done
		CvSend cv = new CvSend();
		cv.promotionCode = promotionCode;
		// run() is called directly rather than start(). The wait and the HTTP requests therefore
		// block this IntentService worker thread, and the next intent waits for them.
		cv.run();
	}

	private synchronized void addRecords(String srcPackage, String broadcastResult) {

		if (broadcastResult == null) {
			return;
		}

		// For example "com.media##s1\t1000\ns2\t2000\n" gives the media package and two rows.
		// "com.media##" splits into a single part and is skipped.
		String [] rp = broadcastResult.split(CvReceiver.DELIMITER);
		if (rp.length != 2) {
			return;
		}
		String records = rp[1];
		
		// Each row is "session\ttimestamp". Blank or malformed rows do not split into exactly two
		// columns and are skipped.
		for (String record : records.split(CvStorage.DELIMITER_ROW)) {
			String [] col = record.split(CvStorage.DELIMITER_COL);

			// クリック情報の単体をHashMap に入れる
			if (col != null && col.length == 2) {
				ClickRecord cr = new ClickRecord();
				cr.mediaPackage = rp[0];
				// The promotion package is taken from the relay intent, so it is the value that
				// was sent out.
				cr.promotionPackage = srcPackage;
				cr.sessionKey = col[0];
				cr.timestamp = Long.valueOf(col[1]);
				_records.put(cr.sessionKey, cr);
			}
		}
	}
	
	/**
	 * リレー要求したブロードキャストの結果として
	 * 各媒体のクリック一覧を受け取るブロードキャストレシーバ
	 */
	private class ClickRecordReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (Config.LOG_LEVEL_ > 1) Log.v("mrd", "receive clickRecords");
			
			// 順序通過が終了した時の結果を取る
			String res = getResultData();
			// The intent here is the relay broadcast itself, so this extra is the promotion
			// package put in at send time.
			String pkg = intent.getStringExtra(CvReceiver.KEY_PROMOTION_PACKAGE);

			addRecords(pkg, res);
			// The count drops even when the reply held no usable records, so each relay target
			// counts exactly once.
			_waitingReceiveCount--;
		}
	}

	/**
     * 広告配信サーバとの通信
     * 1. 全ClickRecord受信待ち
     * 2. 最新順にセッションキーをCookieに入れてCV送信
     * 3. CV送信結果
     * 4. 成功：リクエストに使ったClickRecordのみ削除の通知
     * 5. 通信エラー：そのプロモーションのCheckedPackageを削除
     */
	private class CvSend extends Thread {
		
		/**
		 * 300000 ms. With a 2000 ms poll interval, the loop checks about 150 times at most.
		 */
		private static final long MAX_WAIT_MILLISECONDS = 5 * 60 * 1000;
		private static final long CVSEND_INTERVAL_MILLISECONDS = 2 * 1000;

		/**
		 * Set when CvSend is built, which happens right after all relay broadcasts have been sent.
		 */
		private long starttime = System.currentTimeMillis();
		
		String promotionCode;
		
		public void run() {

			while (true) {

				// 送信インターバルにして、他媒体からのClickRecordを受信し切っているか再チェック。
				try {
					long elapsed = System.currentTimeMillis();
					// For example, with starttime t, the loop exits once every reply has arrived
					// or the current time passes t + 300000.
					if (_waitingReceiveCount == 0 || (elapsed - MAX_WAIT_MILLISECONDS) > starttime) {
						break;
					}
					Thread.sleep(CVSEND_INTERVAL_MILLISECONDS);
				} catch (Exception e) {
					// スレッドブロックで待機しているので中断される場合がある
					e.printStackTrace();
				}
			}
			
			// AdDeliverへのCV送信
			sendToAd();
		}
		
		private void sendToAd() {
			
			// _records is read here without the lock; the copy taken below is done under it.
			if (Config.LOG_LEVEL_ > 1) Log.v("mrd", "conversion send start sesCnt:" + _records.size());
			if (_records.size() == 0) {
				return;
			}

			// ArrayListに変換
			List<Map.Entry<String, ClickRecord>> list;
			// Replies that arrive after the timeout may still be adding entries, so the entry set
			// is copied while holding the instance lock.
			synchronized (CvReporter.this) {
				list = new ArrayList<Map.Entry<String, ClickRecord>>(_records.entrySet());
			}
			
			// クリック時刻降順ソート
			Collections.sort(list, new Comparator<Map.Entry<String, ClickRecord>>() {
				public int compare(Map.Entry<String, ClickRecord> o1, Map.Entry<String, ClickRecord> o2) {
					// Later clicks sort first, so a record with timestamp 2000 is tried before one
					// with 1000.
					return Long.valueOf(o2.getValue().timestamp).compareTo(Long.valueOf(o1.getValue().timestamp));
				}
			});
			
			int errorCode;
			
			// 時間降順ソートした順に、AdDeliverに送信
			for (Map.Entry<String, ClickRecord> entry : list) {
				
				ClickRecord cr = entry.getValue();

				/** CVを送信する HTTP agent */
				SendConversion agent = new SendConversion();
				agent._bctime = _cvSenttime;
				agent._ucd = cr.sessionKey;
				agent._promotionCode = promotionCode;
				
				// The request carries the record's session key, the promotion code and the sent
				// time.
				agent.startSending();
				String res = agent.getResult();

				// 通信エラーの時は
				if (res == null) {
					if (Config.LOG_LEVEL_ > 1) Log.v("mrd", "conversion http error");
					// 媒体のチェック済みフラグを削除して終了
					sendBroadcastRemovePackage(cr);
					return;
				}

				// 連続した空白を詰めて大文字にする
				res = res.replaceAll("  ", " ").toUpperCase(Locale.ENGLISH);
				// "OK:" anywhere in the status counts as success. Only this record is removed from
				// its media app, and older records are not sent.
				if (res.indexOf("OK:") >= 0) {
					// 処理した番号のキャッシュを削除
					if (Config.LOG_LEVEL_ > 1) Log.v("mrd", "conversion ok prCode:" + promotionCode + ",mPkg:" + cr.mediaPackage);
					sendBroadcastRemoveRecord(cr);
					return;
				}
				
				// エラーを判断して、エラー番号をセットする。
				errorCode = CVReporterError_NoError;
				if (res.indexOf("NG:'HISTORY NOT FOUND") >= 0) errorCode = CVReporterError_NotFound;
				else if (res.indexOf("NG:'ALREADY FINISHED") >= 0) errorCode = CVReporterError_ReportDuplicated;
				else if (res.indexOf("NG:'PROMOTION STOPPED") >= 0) errorCode = CVReporterError_PromotionClosed;
				else if (res.indexOf("NG:") >= 0) errorCode = CVReporterError_InvalidFormat;
				
				// 配信ログがない、結果不明、形式不正の場合は次のクリック記録で送信する
				if (errorCode == CVReporterError_NotFound || errorCode == CVReporterError_NoError || errorCode == CVReporterError_InvalidFormat) {
					if (Config.LOG_LEVEL_ > 1) Log.v("mrd", "conversion ignore prCode:" + promotionCode + ",mPkg:" + cr.mediaPackage + ",err:" + errorCode);
					continue;
				}
				
				if (Config.LOG_LEVEL_ > 1) Log.v("mrd", "conversion ng prCode:" + promotionCode + ",mPkg:" + cr.mediaPackage + ",err:" + errorCode);

				// 処理済みにしておく
				sendBroadcastRemoveRecord(cr);
				return;
			}
		}
		
		private void sendBroadcastRemoveRecord(ClickRecord cr) {

			Intent intent = new Intent();
			// The broadcast goes to CvReceiver in the app that relayed this record. That app
			// deletes the row whose session and timestamp both match.
			intent.setClassName(cr.mediaPackage, CvReceiver.class.getName());
			intent.putExtra(CvReceiver.SUB_ACTION_NAME, CvReceiver.SUB_ACTION_REMOVE_RECORD);
			intent.putExtra(CvReceiver.KEY_SESSION, cr.sessionKey);
			intent.putExtra(CvReceiver.KEY_TIMESTAMP, cr.timestamp);
			// CvReceiver ignores broadcasts that are not ordered, so an ordered send is used even
			// though no result is read.
			sendOrderedBroadcast(intent, null);
		}
		
		private void sendBroadcastRemovePackage(ClickRecord cr) {

			// 引数に合ったブロードキャストレシーバを取得して、チェック済ParkageからcvSendに使用した媒体を消すオーダー
			List<ResolveInfo> list = getPackageManager().queryBroadcastReceivers(new Intent(_actionName), 0);
			for (ResolveInfo info : list) {
				Intent intent = new Intent();
				intent.setClassName(info.activityInfo.packageName, CvReceiver.class.getName());
				intent.putExtra(CvReceiver.KEY_PROMOTION_PACKAGE, cr.promotionPackage);
				intent.putExtra(CvReceiver.SUB_ACTION_NAME, CvReceiver.SUB_ACTION_REMOVE_PACKAGE);
				sendOrderedBroadcast(intent, null);
			}
		}		
	}

	private static class ClickRecord {
		
		String promotionPackage;
		String sessionKey;
		String mediaPackage;
		long timestamp;		
	}
	
	/**
	 * 広告配信サーバーに、コンバージョンタグで計測したCV値をレポートする
	 * @param ucd セッションキー
	 * @param promotionCode アドネットワークのプロモーションコード
	 * @param bctime CV通知の送信日時
	 */
	static private class SendConversion extends HttpAgent<String> {
		
		private String _promotionCode;
		private String _ucd;
		private long _bctime;
		
		@Override
		public String getURLString() {
			
			// baseURL() is followed by the URI-encoded promotion code and "/affi.cgi?bctime=" with
			// the sent time. The sent time is -1 when none was given.
			return baseURL() + Uri.encode(_promotionCode) + "/affi.cgi" + "?bctime=" + _bctime;
		}
		
		@Override
		protected HttpGet makeHttpGet() {

			HttpGet req = super.makeHttpGet();
			// The session key is sent to the server as the cookie ucd.
			req.setHeader("Cookie", "ucd=" + _ucd);
			return req;
		}
		
		@Override
		protected String readContentFromResponse(HttpResponse response) {
			
			// The result comes from the first X-Mrd-Conversion-Status header, not from the body.
			Header [] array = response.getHeaders("X-Mrd-Conversion-Status");

			if (array == null || array.length == 0) {
				return null;
			}

			return array[0].getValue();
		}
	}
}
