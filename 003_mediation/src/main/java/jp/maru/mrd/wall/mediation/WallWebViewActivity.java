package jp.maru.mrd.wall.mediation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen activity that shows the HTML passed in the "html" extra in a WebView.
 */
public class WallWebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Window features must be requested before setContentView, which createWebView calls, so
		// this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		createWebView();
	}

	protected void createWebView() {
		String mrdViewData = getIntent().getStringExtra("html");

		// With no "html" extra, no content view is set and the activity stays open and empty until
		// back is pressed.
		if (mrdViewData == null) {
			return;
		}

		if (Config.LOG_LEVEL_ > 0)
			Log.v("jp.maru.mrd.wall.mediation", mrdViewData);

		WebView webView = new WebView(this);
		setContentView(webView);
		WebSettings webSet = webView.getSettings();
		webSet.setJavaScriptEnabled(true);
		webSet.setAllowFileAccessFromFileURLs(false);
		webSet.setAllowUniversalAccessFromFileURLs(false);

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Loading now...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(true);
		dialog.show();
		
		// setWebViewClient
		WebViewClient webClient = new WebViewClient() {
			protected boolean _removeLoadingView = true;
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Route window.close() in the page to the mrdwall://closeview scheme
				view.loadUrl("javascript:window = new Object(); window.close = function() {location.href='mrdwall://closeview'};");
				// The dialog is dismissed by the passed HTML finishing, and by a page finishing after
				// an http or https link was followed.
				if(_removeLoadingView)
					dialog.dismiss();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (Config.LOG_LEVEL_ > 0)
					Log.v("jp.maru.mrd.wall.mediation", url);

				String[] urlSplit = url.split("://");
				if(urlSplit.length > 0){
				if (urlSplit[0].equals("mrdwall")) {
					if (urlSplit[1].equals("closeview")) {
						closeActivity();
						return false;
					}
				}
				else if(urlSplit[0].equals("http") || urlSplit[0].equals("https")){
						_removeLoadingView = true;
					}
				else if(urlSplit[0].equals("market")){
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						try {
							WallWebViewActivity.this.startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
						// Returning true keeps the WebView from loading the market URL itself; if
						// no app can handle it, nothing happens.
						return true;
				}}

				return super.shouldOverrideUrlLoading(view, url);
			}
		};

		webView.setWebViewClient(webClient);
		webView.loadDataWithBaseURL("file:///asset/", mrdViewData, "text/html",
				"UTF-8", null);
	}

	private void closeActivity() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes the activity directly rather than going back in the WebView's history.
		case KeyEvent.KEYCODE_BACK:
			closeActivity();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
