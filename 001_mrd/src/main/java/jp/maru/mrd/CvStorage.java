/*
 * Keeps, in two private SharedPreferences files, this app's click records and the promotion
 * packages it has already relayed records for. Click records are one string of
 * "session\ttimestamp\n" rows, newest first, stored together with the last click time. Once that
 * time is more than 48 hours old, the whole string is read as empty; otherwise expired rows are
 * pruned when read or removed. Checked packages are "\tpackage\n" rows, so a lookup matches whole
 * names only. Every write is committed at once.
 */
package jp.maru.mrd;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

class CvStorage {

	private static final String PREFERENCES_FILE_CLICKRECORD = CvStorage.class.getPackage().getName() + ".records";
	private static final String PREFERENCES_FILE_CHECKEDPACKAGE = CvStorage.class.getPackage().getName() + ".cv";

	private static final String PREFERENCES_KEY_RECORDS = "records";
	private static final String PREFERENCES_KEY_LASTTIME = "lastClickTime";
	private static final String PREFERENCES_KEY_PACKAGE = "checkedPackage";

	private static final String PREFERENCES_KEY_MRD_VERSION = "mrdVersion";
	private static final String PREFERENCES_KEY_CVSTORAGE_VERSION = "cvstorageVersion";
	private static final String CVSTORAGE_VERSION = "1";

	static final String DELIMITER_ROW = "\n";
	static final String DELIMITER_COL = "\t";
	// 48時間
	private static final long RECORD_EXPIRE = 172800000L;
	
	private Context _context;
	private SharedPreferences _prefPackage;
	private SharedPreferences _prefRecord;

	CvStorage(Context ctx) {

		this._context = ctx;

		_prefPackage = _context.getSharedPreferences(PREFERENCES_FILE_CHECKEDPACKAGE, Context.MODE_PRIVATE);
		_prefRecord = _context.getSharedPreferences(PREFERENCES_FILE_CLICKRECORD, Context.MODE_PRIVATE);
	}
	
	/**
	 * ClickRecordを保存する
	 * @param session セッションキー
	 * @param context コンテクスト
	 */
	static void addSession(String session, Context context) {

		// addSession is static, so a click can be stored without a CvStorage instance. A null
		// session or context stores nothing.
		if (session == null || context == null) {
			return;
		}

		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_CLICKRECORD, Context.MODE_PRIVATE);
		long nowtime = System.currentTimeMillis();
		long lasttime = pref.getLong(PREFERENCES_KEY_LASTTIME, -1);
		String result = pref.getString(PREFERENCES_KEY_RECORDS, "");
		
		/** クリック記録 */
		StringBuilder temp = new StringBuilder();

		// セッションとクリックした日時
		temp.append(session);
		temp.append(DELIMITER_COL);
		temp.append(nowtime);
		temp.append(DELIMITER_ROW);

		// The new row is always first. For example, with "s1\t1000\n" stored, adding s2 at 2000
		// gives "s2\t2000\ns1\t1000\n". If the last click has expired, the old rows are dropped
		// instead.
		if (!isRecordExpire(lasttime)) {
			temp.append(result);
		}
		
		pref.edit()
			.putString(PREFERENCES_KEY_RECORDS, temp.toString())
			.putLong(PREFERENCES_KEY_LASTTIME, nowtime)
			.putString(PREFERENCES_KEY_MRD_VERSION, Config.VERSION)
			.putString(PREFERENCES_KEY_CVSTORAGE_VERSION, CVSTORAGE_VERSION)
			.commit();
	}
	
	void addCheckedPackage(String prPackage) {

		StringBuilder temp = new StringBuilder();
		// プロモーションのパッケージ名
		temp.append(DELIMITER_COL);
		temp.append(prPackage);
		temp.append(DELIMITER_ROW);
		temp.append(_prefPackage.getString(PREFERENCES_KEY_PACKAGE, ""));

		saveAllCheckedPackage(temp.toString());
	}

	boolean hasCheckedPackage(String prPackage) {

		String result = _prefPackage.getString(PREFERENCES_KEY_PACKAGE, "");
		// For example, stored "\tcom.b\n\tcom.a\n" contains "\tcom.a\n".
		return (result.contains(DELIMITER_COL + prPackage + DELIMITER_ROW));
	}

	void removeCheckedPackage(String prPackage) {

		String result = _prefPackage.getString(PREFERENCES_KEY_PACKAGE, "");
		// Every framed occurrence is removed. The pattern is passed to replaceAll, so it is read
		// as a regular expression.
		result = result.replaceAll(DELIMITER_COL + prPackage + DELIMITER_ROW, "");
		saveAllCheckedPackage(result);
	}
	
	/**
	 * Returns the unexpired rows with only the first row per session. Because rows are newest
	 * first, that is the session's latest click. All unexpired rows, duplicates included, are
	 * written back. For example, "s1\t3000\ns1\t2000\n" returns "s1\t3000\n" but keeps both rows.
	 */
	String getClickRecordsAndClean() {
		
		StringBuilder limitedInfo = new StringBuilder();
		StringBuilder saveInfo = new StringBuilder();
		HashSet<String> sess = new HashSet<String>();
		String result = getClickRecords();

		for (String record : result.split(DELIMITER_ROW)) {
			String [] col = record.split(DELIMITER_COL);

			// セッションとタイムスタンプの2列の行のみ扱う
			if (col != null && col.length == 2) {
				
				long timestamp = Long.valueOf(col[1]); 
				if (!isRecordExpire(timestamp)) {
					
					// 有効期限チェック用の情報を残す
					saveInfo.append(record);
					saveInfo.append(DELIMITER_ROW);
					
					// 同一セッションでない場合のみリクエストに使うデータとする
					if (!sess.contains(col[0])) {
						limitedInfo.append(record);
						limitedInfo.append(DELIMITER_ROW);
						sess.add(col[0]);
					}
				}
			}
		}
		
		// 期限切れのデータは削除してセーブ
		saveAllClickRecord(saveInfo.toString());
		
		// 最終的にExpireデータは削除、重複セッションも削除した情報を呼び元に渡す
		return limitedInfo.toString();
	}
	
	/**
	 * 指定したセッションとタイムスタンプのClickRecordを削除する
	 * @param cvSession セッションID
	 * @param cvTimestamp タイムスタンプ
	 */
	void removeClickRecord(String cvSession, long cvTimestamp) {
		
		StringBuilder newRecord = new StringBuilder();
		
		String result = getClickRecords();
		for (String record : result.split(DELIMITER_ROW)) {

			String [] col = record.split(DELIMITER_COL);

			// セッションとタイムスタンプの2列の行のみ扱う
			if (col != null && col.length == 2) {

				long timestamp = Long.valueOf(col[1]);

				// 使ったデータのみ消す。ただし有効期限切れのデータを一緒に削除
				if (!isRecordExpire(timestamp) && (timestamp != cvTimestamp || !col[0].equals(cvSession))) {
					
					newRecord.append(record);
					newRecord.append(DELIMITER_ROW);
				}
			}
		}
		
		saveAllClickRecord(newRecord.toString());
	}
	
	private String getClickRecords() {
		
		long lastTime = _prefRecord.getLong(PREFERENCES_KEY_LASTTIME, -1);
		// Rows are only added with the current time as the last click time, so no stored row is
		// newer than lastTime. If lastTime has expired, every row has too.
		if (isRecordExpire(lastTime)) {
			return "";
		} else {
			return _prefRecord.getString(PREFERENCES_KEY_RECORDS, "");
		}
	}

	private void saveAllClickRecord(String allRecords) {

		_prefRecord.edit().putString(PREFERENCES_KEY_RECORDS, allRecords).commit();
	}

	private void saveAllCheckedPackage(String prPackages) {

		_prefPackage.edit().putString(PREFERENCES_KEY_PACKAGE, prPackages).commit();
	}

	/**
	 * 保存済の時間がもう無効になっていたらtrue
	 */
	private static boolean isRecordExpire(long timestamp) {
		
		long nowtime = System.currentTimeMillis();
		// True when the timestamp is more than 48 hours before now. The default -1 always counts
		// as expired.
		if (nowtime - RECORD_EXPIRE > timestamp) {
			return true;
		}
		return false;
	}
}
