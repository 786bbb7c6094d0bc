/*
 * Builds an HTTP GET for a URL supplied by a subclass, runs it on a shared thread pool and turns a
 * 200 response into a typed result. startSending must run before getResult or cancel: it packs the
 * request, a new client and a back-reference into a Loader, submits it and keeps the Future.
 * Loader.call executes the request and passes the response to handleResponse_, which checks the
 * status, reads the body through readContentFromResponse and readStream, and shuts the client
 * down. The User-Agent joins device details fixed at class load with an app suffix set by the
 * first registerPackageInfo call.
 */
package jp.maru.mrd;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

abstract class HttpAgent<T> {
	private static final String _baseURL = Config.BASE_URL_;
	private static String _baseUAString;
	private static String _uaAppInfoSuffix = "";
	private static PackageInfo _pkgInfo = null;
	/**
	 * One cached pool serves every agent, so threads are created as needed and reused across
	 * requests.
	 */
	private static ExecutorService _exec;

	static {
		final String model = Build.MODEL;
		final String version = Build.VERSION.RELEASE;
		final String makerName = Build.BRAND;
		// Yields a string such as "Mrd/<Config.VERSION> (Linux; U; Android <release>; <brand>
		// <model>)".
		_baseUAString = String.format(
				"Mrd/%s (Linux; U; Android %s; %s %s)", Config.VERSION,
				version, makerName, model);
		_exec = Executors.newCachedThreadPool();
	}

	private static class Loader<T> implements Callable<T> {
		protected HttpAgent<T> parent;
		protected HttpGet request;
		protected DefaultHttpClient httpClient;
		
		public T call() throws Exception {
			if (Config.LOG_LEVEL_ > 1) { Log.v("mrd", " loader.call() ; parent:" + this.parent); }
			HttpResponse resp;
			try {
				resp = this.httpClient.execute(this.request);
			} catch (IOException e) {
				// handleResponse_ never runs on this path, so the client is shut down here; the
				// rethrown exception reaches getResult as an ExecutionException.
				this.httpClient.getConnectionManager().shutdown();
				throw e;
			}
			if (Config.LOG_LEVEL_ > 0) { Log.v("mrd", " loader.call() ; respoonse:" + resp); }
			return this.parent.handleResponse_(resp, this);
		}
	}

	protected static void registerPackageInfo(final PackageInfo pkgInfo) {
		// Only the first registration counts; later calls are ignored even if they pass different
		// package info.
		if (HttpAgent._pkgInfo != null) {
			return;
		}

		HttpAgent._pkgInfo = pkgInfo;
		final String pkgName = HttpAgent._pkgInfo.packageName;
		final int pkgVersion = HttpAgent._pkgInfo.versionCode;
		// For example, package "com.example.app" with versionCode 3 gives the suffix "
		// com.example.app/3".
		HttpAgent._uaAppInfoSuffix = new StringBuilder(" ").append(pkgName)
				.append("/").append(pkgVersion).toString();
	}

	protected static String baseURL() {
		return _baseURL;
	}

	protected HttpGet makeHttpGet() {
		final String urlString = this.getURLString();
		final HttpGet request = new HttpGet(urlString);
		final String ticketUA = this.getUserAgentString();
		request.addHeader("User-Agent", ticketUA);

		// A default locale printed as "ja_JP" is sent as "ja-JP".
		String localeWithLang = Locale.getDefault().toString();
		if (localeWithLang != null) {
			request.addHeader("Accept-Language", localeWithLang.replace('_',
					'-'));
		}
		return request;
	}
	
	protected boolean shouldRedirectAutomatically() {
		return true;
	}

	protected String getUserAgentString() {
		// Until registerPackageInfo runs, the suffix is empty and only the device part is sent.
		return new StringBuilder(HttpAgent._baseUAString)
				.append(HttpAgent._uaAppInfoSuffix).toString();
	}
	
	protected int getConnectionTimeout() {
		// Milliseconds; startSending uses it for both the connect and the socket timeout, and
		// getResult waits one millisecond longer.
		return 10000;
	}
	
	public abstract String getURLString();

	/**
	 * Only status 200 counts as valid, so other 2xx codes and redirects that are not followed give
	 * a null result.
	 */
	protected boolean isStatusLineValid(StatusLine statusLine) {
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			return true;
		}
		return false;
	}

	/**
	 * (template method)
	 */
	protected T readContentFromResponse(HttpResponse resp)
			throws IllegalStateException, IOException, RuntimeException {
		T result = readStream(resp.getEntity().getContent());
		return result;
	}

	/** 読み取った IO ストリームからコンテンツオブジェクトを作成して返すテンプレートメソッド。
	 * @param is 読み取った IO ストリーム
	 * @return コンテンツ。サブクラスで実装される。
	 */
	protected T readStream (InputStream is) {
		// The base version yields null, so an agent that overrides neither this nor
		// readContentFromResponse always returns null.
		return null;		
	}
	
	protected T handleResponse_(HttpResponse resp, Loader<T> loader) {
		T content = null;
		try {
			StatusLine statusLine = resp.getStatusLine();
			// A non-valid status skips reading the body and leaves content null.
			if (this.isStatusLineValid(statusLine)) {
				content = this.readContentFromResponse(resp);
			}
		} catch (IllegalStateException e) {
			this._handleException(e);
		} catch (IOException e) {
			this._handleException(e);
		} finally {
			try {
				// Runs on success and on read failure, so each per-request client is closed once;
				// a RuntimeException from shutdown is only logged.
				loader.httpClient.getConnectionManager().shutdown();
			} catch (RuntimeException e) {
				if (Config.LOG_LEVEL_ > 0) {
					Log.v("mrd", "Exception:" + e + "/" + Arrays.toString(e.getStackTrace())); 
				}
			}
		}
		return content;
	}

	
	/**
	 * Replaced by every startSending call, so cancel and getResult act on the latest request only.
	 */
	private Future<T> _pendingResult = null;
	
	public void startSending() {
		Loader<T> loader = new Loader<T>();
		
		HttpGet request = this.makeHttpGet();
		loader.request = request;
		loader.parent = this;
		
		final HttpParams httpParams = new BasicHttpParams(); 
		HttpClientParams.setRedirecting(httpParams, this.shouldRedirectAutomatically());
		final int timeout = this.getConnectionTimeout();
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		loader.httpClient = httpClient;
		
		// Returns at once; the request runs on a pool thread while the caller continues.
		this._pendingResult = HttpAgent._exec.submit(loader);
	}
	
	public boolean cancel() {
		if (this._pendingResult == null) {
			return false;
		}
		// Passing true lets a running request be interrupted; returns false if nothing was
		// started.
		return this._pendingResult.cancel(true);
	}
	
	public T getResult() {
		try {
			// With the default 10000 ms this waits 10001 ms; on timeout the task keeps running,
			// the timeout is logged and null is returned.
			return this._pendingResult.get(this.getConnectionTimeout() + 1, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			this._handleException(e);
		} catch (TimeoutException e) {
			this._handleException(e);
		}
		return null;
	}

	private void _handleException(Exception e) {
		// Nothing is logged unless Config.LOG_LEVEL_ is above 0.
		if (Config.LOG_LEVEL_ > 0) { 
			Log.w("mrd", "Exception on load:" + this.getURLString() + " ;" +  e.getMessage());
			e.printStackTrace();
		}
	}

	
}
