/*
 * Connects an IconLoader to the wall's icon layouts. Each LinearLayout passed to addIcon gets the
 * next index and is registered as this handler for that index. When the loader delivers content
 * for an index, the matching layout's "iconImage" and "title" views are filled on the UI thread.
 * Callers create the loader with setupIconLoader and set the callback, then add icons and call
 * start. stop and start pause and resume loading, and release removes every handler and drops all
 * references.
 */
package jp.maru.mrd.astawall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconHandler;
import jp.maru.mrd.IconLoader;
import jp.maru.mrd.IconLoader.URLOpener;

public class MrdAstaWallIconAd implements IconHandler<Integer>{
	protected static final String LOG_TAG_ = "jp.maru.mrd.astawall";
	
	/**
	 * The activity is held weakly and used only to reach its UI thread.
	 */
	private WeakReference<Activity> mActRef;
	private String mMediaCode;
	private Context mContext;
	
	/**
	 * This is the next index handed out by addIcon and also the count of handlers registered with
	 * the loader, which release removes one by one.
	 */
	private int mIconCount;
	private int refreshInterval;
	
	private IconLoader<Integer> mIconLoader;
	private Runnable mLoadedCallback;
	
	private ArrayList<LinearLayout> mIconLayouts;
	
	public MrdAstaWallIconAd(Activity activity, Context context, String mediaCode, int interval) {
		this.mActRef = new WeakReference<Activity>(activity);
		this.mContext = context;
		this.mMediaCode = mediaCode;
		this.refreshInterval = interval;
	}

	/**
	 * Iconが最初にLoadされた後に一度だけ実行するRunnableを登録する。
	 * @param r
	 */
	public void setLoadedCallback(Runnable r){
		this.mLoadedCallback = r;
	}

	/**
	 * Icon Loaderの定義
	 */
    public void setupIconLoader(){
    	this.mIconCount = 0;
    	this.mIconLoader = null;
		// Runs immediately when called on the UI thread; from any other thread the loader stays
		// null until the posted task runs.
		mActRef.get().runOnUiThread( new Runnable(){
			@Override
			public void run() {		
		    	//MrdIconLoaderの登録
		    	mIconLoader = new IconLoader<Integer>(mMediaCode, mContext);
		    	mIconLoader.setRefreshInterval( refreshInterval );
			}
		} );
	}
    
    /**
     * Optout のオープン
     * Optoutboardを使用するには、オプションメソッドであるoptoutInfomationUrl()を呼び出す必要がある。
     * リンクをクリックさせるためには、IconLoaderのURLOpenerを使用する。
     */
    public void openOptoutInfoPage(){
		if(mIconLoader == null) {
			return;
		}

		// No page is opened while the loader is still processing an icon touch.
		if ( mIconLoader.hasActiveTouchProcess() ) {
			return;
		}

		try {
			// optoutInformationUrl is invoked reflectively as a static method (null receiver), so
			// an SDK without it ends in the NoSuchMethodException branch instead of failing at
			// link time.
			Method method = IconLoader.class.getMethod( "optoutInformationUrl" );
			final Object optoutUrl = method.invoke( null );
			final URLOpener urlOpener = mIconLoader.getURLOpener();
			mActRef.get().runOnUiThread( new Runnable(){
				@Override
				public void run() {
			    	urlOpener.openURL( (String)optoutUrl ); 
				}
			} );
		}
		catch ( NoSuchMethodException e ) {
			Log.e( LOG_TAG_, "*** Could not find optoutInformationUrl() method. Asta android SDK v1.2.3 or later required!" );
		}
		catch ( IllegalAccessException e ) {
		}
		catch ( InvocationTargetException e ) {
		}
    }

    /**
     * アルファ値アニメーションの開始
     * @param v
     * @param startAlpha
     * @param duration
     */
    private void startAlphaAnime( View v, float startAlpha, long duration ) {
		// Start and end alpha are equal, so the view is held at that alpha for the duration and
		// then snaps back because fillAfter is false; a touch shows the image at 0.5 for 1000 ms.
		AlphaAnimation animation = new AlphaAnimation( startAlpha, startAlpha );
		animation.setDuration( duration );
		animation.setFillAfter( false );
		v.startAnimation( animation );
    }
    
	/**
	 * 表示するアイコン・リストに追加
	 * リンクコントロールのための クリックイベントリスナーを設定
	 * 
	 * @param view
	 */
    @SuppressLint("ClickableViewAccessibility")
	public void addIcon(View view ){
		if ( mIconLoader == null || view == null ){
			return;
		}
		
		//LinearLayoutのみ登録する
		if(view instanceof LinearLayout){
			final LinearLayout layout = (LinearLayout) view;
			// The index is captured before the count increments, so a click on this layout always
			// reports the same slot it was registered under.
			final int index = this.mIconCount;
			
			 layout.setOnClickListener( new OnClickListener(){
				 @Override
				 public void onClick( View v ){
					 if ( mIconLoader != null ){
						 mIconLoader.processTouch( index );
					 }
				 }
			 });
			
			 layout.setOnTouchListener( new OnTouchListener(){
				 @Override
				 public boolean onTouch( View v, MotionEvent event ){
					 if ( event.getAction() == MotionEvent.ACTION_DOWN ){
						 ImageView image = (ImageView)v.findViewWithTag( "iconImage" );
						 if ( image != null ){
							 startAlphaAnime( image, 0.5f, 1000 );
						 }
					 }
					 // Returning false lets the click listener still receive the tap after the
					 // press animation starts.
					 return false;
				 }
			 });
			 
			 if(this.mIconLayouts == null){
				 this.mIconLayouts = new ArrayList<LinearLayout>();
			 }
			 
			 //Layoutリストに登録
			 this.mIconLayouts.add(layout);

			 mIconLoader.putIconHandler(this.mIconCount, this);
			 
			 //Icontの追加数をインクリメント
			 this.mIconCount++;
		}
	}

	/**
	 * ロードを止め、登録済みのIconHandlerと参照を解放する。
	 */
	public void release(){
		if(mIconLoader != null){
			//Iconのloadを止める
			mIconLoader.stopLoading();
			//IconHandlerの登録をクリア。
			for(int i=0; i<this.mIconCount; i++){
				mIconLoader.removeIconHandler(i);
			}
		}

		// After release, start, stop and addIcon are no-ops until setupIconLoader runs again.
		this.mIconLoader = null;
		this.mIconLayouts = null;
		this.mIconCount = 0;
		this.mLoadedCallback = null;
	}
	
	/**
	 * 広告のロード開始
	 */
	public void start(){
		if(mIconLoader != null){
			mIconLoader.startLoading();
		}
	}

	/**
	 * 広告のロードを中止
	 */
	public void stop(){
		if(mIconLoader != null){
			mIconLoader.stopLoading();
		}
	}
	
	// -----------------------------------------------------------------------------------------------
	// IconHandler
	// -----------------------------------------------------------------------------------------------
	@Override
	public void iconLoaderClearContent( IconLoader<Integer> iconLoader, Integer index ){
	}

	@Override
	public void iconLoaderDidFailToLoad( IconLoader<Integer> iconLoader, Integer index ){
	}

	@Override
	public void iconLoaderDidReceiveContent( IconLoader<Integer> iconLoader, final Integer index, final IconContent content ){
		mActRef.get().runOnUiThread( new Runnable(){
			@Override
			public void run() {
				
				if(mIconLayouts == null){
					return;
				}
				
				//Layoutqがセットされていない、もしくは、アイコンのノードがないレイアウトリストの場合
				if(mIconLayouts.size() <= 0 || index >= mIconLayouts.size()){
					return;
				}
				
				LinearLayout layout = mIconLayouts.get(index);
				if ( layout == null ){
					return;
				}
				 
				ImageView image = (ImageView)layout.findViewWithTag( "iconImage" );
				if ( image != null ) {
					// Multi-frame content becomes a looping AnimationDrawable; single-image
					// content is shown as a plain bitmap.
					if( content.getImageCount() > 1 ) {
						AnimationDrawable animationDrawable =  new AnimationDrawable();
		
						int oldDelay = 0;
						for ( int i = 0; i < content.getImageCount(); i++ ) {
							BitmapDrawable d = new BitmapDrawable( mContext.getResources(), content.getImageAt( i ) );
							// Delays are treated as cumulative timestamps and each frame's
							// duration is the difference from the previous one. For example,
							// delays 100, 250 and 400 give frames of 100, 150 and 150.
							animationDrawable.addFrame( d, content.getDelayAt( i ) - oldDelay );
							oldDelay = content.getDelayAt( i );
						}
			
						animationDrawable.setOneShot( false );
						image.setImageDrawable( animationDrawable );
						animationDrawable.start();
		
					}
					else {
						image.setImageBitmap( content.getIcon() );
					}
				}
		 
				TextView title = (TextView)layout.findViewWithTag( "title" );
				if ( title != null ) {
					title.setText( content.getTitle() );
				}
			}
		} );
		 
		// The callback is cleared before it runs, so it fires once for the first content received.
		// It runs on the calling thread, not inside the posted UI task.
		if ( this.mLoadedCallback != null ){
		   Runnable r = this.mLoadedCallback ;
		   this.mLoadedCallback = null;
		   r.run();
		}
	}
}
