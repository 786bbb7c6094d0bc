package jp.maru.mrd;

/** IconLoader を利用するクライアントであることを表す IconHandler のインターフェース。
 * @param <T> IconLoader に関連づくアダプターの型
 *
 */
public interface IconHandler<T> {

	/** 新たなコンテンツを受信したことを通知
	 * @param loader 通知する IconLoader
	 * @param adapter IconLoader に関連づいたアダプター
	 * @param content 受信したコンテンツ
	 */
	public void iconLoaderDidReceiveContent(IconLoader<T> loader, T adapter, IconContent content);

	/** ロードに失敗したことを通知
	 * @param loader 通知する IconLoader
	 * @param adapter IconLoader に関連づいたアダプター
	 */
	public void iconLoaderDidFailToLoad(IconLoader<T> loader, T adapter);

	/** IconLoader に関連づいたアダプターに対する紐付きコンテンツがクリアされた際に通知する。
	 * アダプターを再利用する際などに IconLoader がコンテンツ情報をクリアするので、ハンドラーはそれに応じて UI を同期する。
	 * @param loader 通知する IconLoader
	 * @param adapter IconLoader に関連づいたアダプター
	 */
	public void iconLoaderClearContent(IconLoader<T> loader, T adapter);
	
}
