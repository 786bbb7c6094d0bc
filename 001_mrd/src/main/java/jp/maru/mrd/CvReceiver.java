/*
 * Receives ordered broadcasts and routes them by action or by sub-action extra. A conversion
 * action starts the CvReporter service with a checked promotion package and code. The sub-actions
 * reply with this app's stored click records, delete one click record, or forget a promotion
 * package already relayed. Replies go back through the ordered broadcast's result data as
 * "ownPackage##records". All storage goes through a CvStorage made for each call.
 */
package jp.maru.mrd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CvReceiver extends BroadcastReceiver {

	/** CV通知のアクション名 */
	public final static String ACTION_CV = "jp.maru.mrd.ACTION_CV";
	
	/** 広告配信サーバーにレポートする実プロモーションコードのキー */
	public final static String KEY_PROMOTION_CODE = "ast-promotion";
	/** プロモーションのパッケージ名を格納するINTENT用キー */
	public final static String KEY_PROMOTION_PACKAGE = "src-package";
	/** 広告配信サーバーにCVを送る時に使う、送信時刻を格納するINTENT用キー */
	public final static String KEY_PROMOTION_SENTTIME = "timestamp";
	
	/** サブアクション名のキー */
	final static String SUB_ACTION_NAME = "sub-action";
	/** サブアクションの値：ブロードキャストリレー要求 */
	final static int SUB_ACTION_RELAY = 1;
	/** サブアクションの値：ClickRecord削除 */
	final static int SUB_ACTION_REMOVE_RECORD = 2;
	/** サブアクションの値：CheckedPackage削除 */
	final static int SUB_ACTION_REMOVE_PACKAGE = 3;
	
	/** アクション名のキー */
	final static String KEY_ACTION_NAME = "cv-action";
	/** セッション情報のキー */
	final static String KEY_SESSION = "cv-session";
	/** タイムスタンプのキー */
	final static String KEY_TIMESTAMP = "cv-timestamp";
	
	final static String DELIMITER = "##";

	@Override
	public void onReceive(Context context, Intent intent) {

		// Result data and abortBroadcast only have meaning inside an ordered broadcast, so plain
		// broadcasts are ignored here.
		if (!isOrderedBroadcast() || intent == null) {
			return;
		}
		
		String action = intent.getAction();
		// -1 when the extra is absent; it matches no sub-action constant, so such an intent does
		// nothing.
		int subAction = intent.getIntExtra(SUB_ACTION_NAME, -1);
		if (Config.LOG_LEVEL_ > 1) {
			Log.v("mrd", "CvReceiver onReceive act:" + action + ",sub:" + subAction);
		}
		
		// This is a prefix test, so any action that begins with ACTION_CV starts a report. The
		// exact action is passed on so CvReporter can query receivers for that same action.
		if (!isEmpty(action) && action.startsWith(ACTION_CV)) {
			startService(context, intent);
		} else if (subAction == SUB_ACTION_RELAY) {
			relay(context, intent);
		} else if (subAction == SUB_ACTION_REMOVE_RECORD) {
			removeClickRecord(context, intent);
		} else if (subAction == SUB_ACTION_REMOVE_PACKAGE) {
			removeCheckedPackage(context, intent);
		}
	}

	private void startService(Context context, Intent intent) {

		/** レポートするログのプロモーションのパッケージ名 */
		String promotionPackage = intent.getStringExtra(KEY_PROMOTION_PACKAGE);
		// Both values must be non-empty and use only letters, digits, '-', '_' and '.'. On failure
		// the broadcast is neither aborted nor turned into a service start.
		if (isInvalid(promotionPackage)) {
			if (Config.LOG_LEVEL_ > 0) Log.v("mrd", "CvRecive invalid " + KEY_PROMOTION_PACKAGE + ":" + promotionPackage);
			return;
		}

		/** レポートするログの実プロモーションコード */
		String promotionCode = intent.getStringExtra(KEY_PROMOTION_CODE);
		if (isInvalid(promotionCode)) {
			if (Config.LOG_LEVEL_ > 0) Log.v("mrd", "CvRecive invalid " + KEY_PROMOTION_CODE + ":" + promotionCode);
			return;
		}

		/** レポートするログの送信日時。無い場合は-1 */
		long senttime = intent.getLongExtra(KEY_PROMOTION_SENTTIME, -1);

		// IntentServiceを起動する
		Intent service = new Intent(context, CvReporter.class);
		service.putExtra(KEY_ACTION_NAME, intent.getAction());
		service.putExtra(KEY_PROMOTION_CODE, promotionCode);
		service.putExtra(KEY_PROMOTION_PACKAGE, promotionPackage);
		service.putExtra(KEY_PROMOTION_SENTTIME, senttime);
		context.startService(service);
		
		// Lower-priority receivers of this same ordered broadcast are stopped, so one receiver
		// starts the report for it.
		abortBroadcast();
	}
	
	/** ClickRecordをセットする。ユニークな媒体の初回のみセット、他はチェック済にする */
	private void relay(Context context, Intent intent) {

		String srcPackage = intent.getStringExtra(KEY_PROMOTION_PACKAGE);
		if (isEmpty(srcPackage)) {
			return;
		}
		
		// This stays empty when the promotion was already checked, so a promotion gets this app's
		// records only on its first relay. The reply is then just "ownPackage##".
		String clickRecords = "";
		CvStorage cvStorage = new CvStorage(context);

		/** ユニーク処理をする */
		if (!cvStorage.hasCheckedPackage(srcPackage)) {
			cvStorage.addCheckedPackage(srcPackage);
			clickRecords = cvStorage.getClickRecordsAndClean();
		}

		// 自パッケージ名を付加して返す
		String packageName = context.getPackageName();
		// CvReporter splits this on DELIMITER and needs exactly two parts. For "ownPackage##",
		// split drops the trailing empty string and gives one part, so the reply adds no records.
		setResultData(packageName + DELIMITER + clickRecords);
	}
	
	/** ClickRecordを消す */
	private void removeClickRecord(Context context, Intent intent) {

		String session = intent.getStringExtra(KEY_SESSION);
		if (isEmpty(session)) {
			return;
		}
		
		// -1 when absent. Only a record stored with timestamp -1 would then match, but expired
		// rows are still pruned by the call.
		long timestamp = intent.getLongExtra(KEY_TIMESTAMP, -1);
		CvStorage cvStorage = new CvStorage(context);
		cvStorage.removeClickRecord(session, timestamp);
	}
	
	/** CheckedPackageを消す */
	private void removeCheckedPackage(Context context, Intent intent) {

		String srcPackage = intent.getStringExtra(KEY_PROMOTION_PACKAGE);
		if (isEmpty(srcPackage)) {
			return;
		}
		CvStorage cvStorage = new CvStorage(context);
		cvStorage.removeCheckedPackage(srcPackage);
	}

	/**
	 * For example "com.example_app-1" is valid, while "a b" and "a/b" are invalid.
	 */
	private boolean isInvalid(String param) {
		
		if (isEmpty(param)) {
			return true;
		}
		return !(param.matches("^[\\-\\_\\.a-zA-Z0-9]+$"));
	}
	
	private boolean isEmpty(String string) {

		// True for null or "".
		return !(string != null && string.length() != 0);
	}
}
