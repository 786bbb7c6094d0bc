/*
 * Builds a full-screen ad wall and drives its icon ads through the activity lifecycle. onCreate
 * picks a portrait or landscape layout by resource name and paints the title bar with a gradient.
 * It overlays a privacy mark on that title bar and wires up to 20 icon slots into an
 * MrdAstaWallIconAd keyed by the intent's "id" extra. The ad object's loaded callback hides the
 * loading views once the first icon content arrives. onResume starts loading, onPause stops it and
 * onDestroy releases the loader.
 */
package jp.maru.mrd.astawall;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Asta Wall実装のactivity
 *
 */
public class MrdAstaWallActivity extends Activity {
	private MrdAstaWallIconAd iconAd;
	
	private static final int MAX_ICON = 20;
	private static final int TITLE_DEFAULT_COLOR_START = 0xff2fc7db;
	private static final int TITLE_DEFAULT_COLOR_END = 0xff0f9bd9;
	
	private static final String LAYOUT_FILE_NAME_P = "mrd_asta_wall";
	private static final String LAYOUT_FILE_NAME_L = "mrd_asta_wall_l";
	
	public MrdAstaWallActivity(){
		super();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window changes come before setContentView, because window features must be
        // requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        //レイアウトxmlの呼び出し
        String res = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LAYOUT_FILE_NAME_L : LAYOUT_FILE_NAME_P;
        // The layout is looked up by name at runtime, so it must exist in the host package's
        // resources; getIdentifier returns 0 when it does not.
        int resId = getResources().getIdentifier( res , "layout", getPackageName() );
        setContentView(resId);
        
        // These steps must follow setContentView because each one finds its views by id in the
        // inflated layout; setupIconAd gets the content root, whose context backs the loader.
        setupTitleBar();
        setupOptoutLink();
        setupIconAd(findViewById(android.R.id.content));
      }
    
    /**
     * This is reached from the privacy mark's tap and does nothing when setupIconAd returned early
     * because the intent had no "id" extra.
     */
    protected void openOptoutInfoPage(){
    	if(this.iconAd == null){
    		return;
    	}
    	this.iconAd.openOptoutInfoPage();    	
    }

	public void onClickClose(View view) {
		closeActivity();
	}
	
	private void closeActivity(){
        finish();
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Back is consumed and simply finishes the activity, so it never reaches the default
		// handling.
		switch( keyCode ) {
		case KeyEvent.KEYCODE_BACK:
			closeActivity();
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}
	

	/**
	 * Title Barの設定
	 */
	private void setupTitleBar(){
		int [] color = new int[]{TITLE_DEFAULT_COLOR_START, TITLE_DEFAULT_COLOR_END};
		
		GradientDrawable gradient = new GradientDrawable(Orientation.LEFT_RIGHT, color);

		final int rid = getResources().getIdentifier("mrd_asta_wall_title", "id", getPackageName());
		View titleBar = findViewById(rid);
		titleBar.setBackgroundDrawable(gradient);
	}
	
    /**
     * Optoutリンクの設定
     */
    private void setupOptoutLink(){
		int rid = getResources().getIdentifier("mrd_asta_wall_title", "id", getPackageName());

		// The title view must be a FrameLayout; a RelativeLayout filling it is added so that a
		// left margin can position the mark.
		FrameLayout titleFrame =  (FrameLayout) findViewById( rid );

		RelativeLayout titleRelative = new RelativeLayout( this );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		titleRelative.setLayoutParams( params );
		titleFrame.addView( titleRelative );

		//プライバシーマーク
		MrdAstaWallPrivacyMark privacyMark = new MrdAstaWallPrivacyMark( this, null );
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// width of title icon
		int width = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 70, metrics );
		int height = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 40, metrics );
		RelativeLayout.LayoutParams vparms = new RelativeLayout.LayoutParams( width, height );
		//title Iconの位置にあわせて表示位置を調整
		DisplayMetrics metricsForScreen = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metricsForScreen );
		// Screen width is converted back to dp so the mark can sit 70dp from the right edge. For
		// example, a 360dp-wide screen gives left = 290dp in pixels, and the 70dp-wide mark ends
		// flush with the right edge.
		float widthScreen = ( (float)metricsForScreen.widthPixels / metricsForScreen.density );
		int left = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, widthScreen - 70, metrics );
		vparms.setMargins( left, 0, 0, 0 );
		privacyMark.setLayoutParams( vparms );
		titleRelative.addView( privacyMark );
    }
    
    /**
     * ロード中アイコンを削除する。
     */
    private void stopLoading(){
    	// Posted to the UI thread because it runs from the ad's loaded callback, which may fire on
    	// the loader's thread.
    	runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
    			int rid = getResources().getIdentifier("mrd_asta_wall_loading", "id", getPackageName());
    			View loadingView = findViewById(rid);
    			loadingView.setVisibility(View.GONE);
    			
    			rid = getResources().getIdentifier("mrd_asta_wall_progressbar", "id", getPackageName());
    			View progressBar = findViewById(rid);
    			progressBar.setVisibility(View.GONE);
    		}
		});
    }
    
	/**
	 * Icon比メントの設定
	 * 
	 * @param parent
	 */
	private void setupIconAd(View parent){
        String adId = getIntent().getStringExtra("id");
        
        // Without an ad id no loader is created, so the loading views stay visible and the
        // lifecycle methods skip the ad.
        if( adId == null) {
        	return;
        }
    	
    	if(iconAd != null){
    		iconAd.release();
    	}
        
        // The value 3600 is passed unchanged to IconLoader.setRefreshInterval.
        this.iconAd = new MrdAstaWallIconAd(this, parent.getContext(), adId, 3600);
        // This must run before addIcon, which ignores views while the loader is null. Called from
        // onCreate on the UI thread, runOnUiThread runs the creation immediately, so the loader
        // already exists here.
        this.iconAd.setupIconLoader();
        this.iconAd.setLoadedCallback(new Runnable(){
			@Override
			public void run() {
				stopLoading();
			}
		});
        
        // Slots are looked up as mrd_asta_wall_icon1 to mrd_asta_wall_icon20. Missing ids or views
        // are skipped, and addIcon numbers only the views it accepts, so loader indexes stay
        // contiguous from 0.
        for (int i=0; i<MAX_ICON; i++) {
	    	int resId = getResources().getIdentifier("mrd_asta_wall_icon" + (i+1), "id", getPackageName());
	        if( resId != 0 ) {
		         View v = findViewById( resId );
		         if(v != null){
		        	 iconAd.addIcon(v);
		         }
	        }
        }
        this.iconAd.start();
	}
    
    @Override
    public void onResume() {
      super.onResume();
      if(iconAd != null){
	      this.iconAd.start();
      }
    }
    
    @Override
    public void onPause() {
      super.onPause();
      if(this.iconAd != null){
    	  this.iconAd.stop();
      }
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      if(this.iconAd != null){
    	  this.iconAd.release();
      }
    }
}
