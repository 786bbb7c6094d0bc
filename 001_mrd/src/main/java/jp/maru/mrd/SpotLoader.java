/*
 * Keeps a set of registered ad spots supplied with banner content, fetched over HTTP on one shared
 * daemon scheduler thread. startLoading schedules refresh_main to run about once a second. Each
 * run first obtains the ad-tracking status and a session key, retrying with growing delays. Once
 * the refresh interval has passed, the screen is on and unlocked, and no dialog is showing, it
 * requests a banner list for every spot's next-phase index and loads each image in its own task,
 * and contentLoaded hands each result to the matching spot. A tap on a spot sends a click request
 * whose redirect gives the landing URL, and may open a dialog with a larger image; a tap on that
 * dialog waits, under the _dialogClickPendingProcess lock, for that URL and then sends a second
 * click. Slot indices and the session key are static and shared by all loaders, and every queued
 * task is tracked in _activeTasks so stopLoading can cancel it.
 */
package jp.maru.mrd;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * classe to fetch and load banner image from network, for AD-SPOT contents.
 */
public class SpotLoader {

	/**
	 * Pairs a registered Spot with a slot from the shared pool and caches what belongs to its
	 * current content. Each slot has two request indices, its index and its index plus 50, and it
	 * flips between them whenever content arrives. A response carrying an older index can
	 * therefore be told apart from the current one.
	 */
	private static class _HandlerWithIndex {
		
		private final int _index;
		/**
		 * False means the current phase uses the raw index; it starts false, so the first request
		 * uses the shifted index.
		 */
		private boolean _isIndexShifted;
		private SpotContent _content;
		
		/**
		 * Landing URL from a successful click on the current content; contentLoaded resets it to
		 * null so it never outlives its content.
		 */
		private String _lpURL = null;
		/**
		 * Larger dialog image for the current content, cached so a second tap does not reload it;
		 * contentLoaded clears it.
		 */
		private DialogImageContent _dialogImageContent;
		final Spot handler;
		
		public _HandlerWithIndex(Spot aHandler, int anIndex) {
			_index = anIndex;
			handler = aHandler;
		}
		
		public int getIndex() {
			return _index;
		}
		
		/**
		 * Only contentLoaded calls this, right after content for the next-phase index has arrived.
		 */
		public void switchPhase() {
			_isIndexShifted = !_isIndexShifted;
		}
		
		public int getIndexCurrentPhase() {
			// For slot 3 this gives 3 while unshifted and 3 + 49 + 1 = 53 after one switch.
			return _isIndexShifted ? _index + _MAX_INDEX + 1 : _index;
		}
		
		public int getIndexNextPhase() {
			// Always the opposite of getIndexCurrentPhase, so a new banner request never reuses
			// the index the shown content was served under; for slot 3 it alternates 53, 3, 53 and
			// so on.
			return _isIndexShifted ? _index : _index + _MAX_INDEX + 1;
		}
		
		public void setContent(SpotContent content) {
			_content = content;
		}
	}
	
	/**
	 * The listener hears about the second click made from the dialog: didReceiveResult when its
	 * request finishes, and didFailToLoad when the dialog was tapped but no landing URL was known.
	 */
	void setDialogClickAgentResultListener(DialogClickAgentResultListener dialogClickentListener){
		_dialogClickAgentListener = dialogClickentListener;
	}
	
	interface DialogClickAgentResultListener {
		void didReceiveResult();
		void didFailToLoad();
	}
	
	/**
	 * The listener gets the dialog image on the main thread, whether it was just loaded or taken
	 * from the handler's cache.
	 */
	void setDialogImageLoaderResultListener(DialogImageLoaderResultListener dialogImgLoaderListener){
		_dialogImgLoaderListener = dialogImgLoaderListener;
	}
	
	interface DialogImageLoaderResultListener {
		void didReceiveResult(DialogImageContent ctnt);
	}
	
    /**
     * Replaces how a final URL is opened; the default launches an Intent from the application
     * context.
     */
    public interface URLOpener{
    	public void openURL(String urlString);
    }
    
    /**
     * Returning false makes processTouchSpot ignore the tap and only run its end callback.
     */
    public interface WillHandleTapOnSpotListener {
    	public boolean willHandleTapOnSpot(Spot spot);
    }
    
    /**
     * Consulted only for spots without an expand URL, before the wrapped landing URL is opened;
     * false keeps it from opening.
     */
    public interface WillOpenURLListener {
    	public boolean willOpenURL(String url, Spot spot);
    }
    
    /**
     * Consulted after the dialog's second click succeeds; false keeps the wrapped URL from
     * opening, though the dialog is still dismissed.
     */
    public interface WillOpenURLAfterOpenDialogListener {
    	public boolean willOpenURLAfterOpenDialog(String url, Spot spot);
    }
    
    public interface DialogDidCreatedListener {
    	public void dialogDidCreated(Dialog dialog, Spot spot);
    }
    
    public interface DialogDidShowListener {
    	public void dialogDidShow(Dialog dialog, Spot spot);
    }
    
    public interface WillHandleDialogClickedListener {
    	public void willHandleDialogClicked(Dialog dialog, Spot spot);
    }
    
    public interface WillHandleDialogCloseButtonClickedListener {
    	public void willHandleDialogCloseButtonClicked(Dialog dialog, Spot spot);
    }
    
    public static final String VERSION_2 = "2.0.0";
    /**
     * REFRESH_INTERVAL_MIN and REFRESH_INTERVAL_MAX are the inclusive bounds setRefreshInterval
     * enforces.
     */
    public static final int REFRESH_INTERVAL_MIN 	= 10; //[sec]
    public static final int REFRESH_INTERVAL_MAX 	= 1200;// [sec] = 20[min]

    /**
     * Besides pacing fetches, this also caps every retry back-off in refresh_main, so with the
     * default no retry waits longer than 30 seconds.
     */
    private int _refreshInterval 		= 30; 		//[sec]
    /**
     * Zero makes the next refresh_main tick fetch at once; refresh() and stopLoading set it back
     * to zero.
     */
    private long _lastRefreshed 		= 0; 		// will use expired time [ms]
    
    /**
     * Written on the main thread by start/stop and read on the scheduler thread by refresh_main
     * and the click paths.
     */
    private volatile boolean _isStarted 		= false;
    /**
     * An identity map, so two Spot objects are always separate entries even if equals would call
     * them the same.
     */
    private IdentityHashMap<Spot, _HandlerWithIndex> 
    _handlersMap;
    /**
     * Static, so once any loader has a key every other loader in the process skips the session-key
     * step; nothing here clears it.
     */
    private static String _sessionKey;			// String null means not initialized
    /**
     * Null until an advertising-ID lookup succeeds; once set, the lookup is never repeated.
     */
    private static Boolean _shouldLimitAdTracking = null;
    private static String _advertisingId = null;
    
    /**
     * Retry time and count for the session-key request, used for the back-off in refresh_main.
     */
    private long _nextRetryLoadSessionKey = 0;
    private int _numRetryLoadSessionKey = 0;
    /**
     * Retry time and count for the advertising-ID lookup; after five failed attempts the lookup is
     * no longer tried.
     */
    private long _nextRetryLoadPlayServices = 0;
    private int _numRetryLoadPlayServices = 0;
    /**
     * A pool of one thread, so all tasks submitted to it run one after another and never at the
     * same time.
     */
    private static ScheduledExecutorService _sharedScheduler;
    
	/**
	 * Slot indices run from 0 to 49, and the shifted phase uses 50 to 99.
	 */
	private static final int _MAX_INDEX			= 49; // 50 banner
	/**
	 * Slot i is taken while this is true; being static, no two loaders in the process hand out the
	 * same index.
	 */
	private static final boolean[] _sharedIndexSpaces = new boolean[_MAX_INDEX+1];
	/**
	 * Maps each submitted task to its Future so stopLoading can cancel it; wrapped as synchronized
	 * because the main thread and the scheduler thread both change it.
	 */
	private Map<Object, Future<?>> _activeTasks;
    
    /**
     * Time of the last accepted tap, used to ignore further taps within 1000 ms.
     */
    private long _lastTouched 			= 0; 		// will use expired time [ms]
 
    private final Context _appContext;
    private final Handler _appHandler;
    private final Activity _activity;
    private final PowerManager _powerManager;
    private final KeyguardManager _keyguardManager;
    private final String _mediaCode;
    /**
     * Holds this loader so it can start activities from its application context.
     */
    private URLOpener _urlOpener = new URLOpenerImpl(this);
    private Drawable _dialogBackgroundImage = null;
    private Drawable _dialogCloseButtonImage = null;
    /**
     * Future of the click request in flight; it is non-null only until the click result is handled
     * or stopLoading clears it, and hasActiveTouchProcess reads it.
     */
    private Future<?> _pendingClickResult = null;
    private Dialog _activeDialog = null;
    /**
     * Landing URL the dialog's second click will use; null while the first click is still pending
     * or has failed.
     */
    private String _activeDialogLpURL = null;
    /**
     * Task waiting for the dialog image, kept so a tap on the dialog can cancel it.
     */
    private Runnable _activeDialogImageRunnable = null;
    private Spot _activeDialogTouchedSpot = null;
    private SpotContent _activeDialogSpotContent = null;
    
    /**
     * Its monitor guards _pendingClickResult and the parked dialog step; a tap on the dialog that
     * comes before the click result is parked here and run once the result arrives.
     */
    private DialogClickPendingProcessHolder _dialogClickPendingProcess = null;
	private DialogClickAgentResultListener _dialogClickAgentListener;
	private DialogImageLoaderResultListener _dialogImgLoaderListener;
	
	private WillHandleTapOnSpotListener _willHandleTapOnSpotListener;
	private WillOpenURLListener _willOpenURLListener;
	private WillOpenURLAfterOpenDialogListener _willOpenURLAfterOpenDialogListener;
	private DialogDidCreatedListener _dialogDidCreatedListener;
	private DialogDidShowListener _dialogDidShowListener;
	private WillHandleDialogClickedListener _willHandleDialogClickedListener;
	private WillHandleDialogCloseButtonClickedListener _willHandleDialogCloseButtonClickedListener;
    
    private HashMap<String,String> _userAttributes;

    static {
        // Daemon threads keep the scheduler from holding the process alive.
        ThreadFactory tf = new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        };
        
        _sharedScheduler = Executors.newScheduledThreadPool(1, tf); 
    }
    
    /**
     * First-fit scan over all 50 slots; synchronized on the class because the pool is shared by
     * every loader. Returns -1 when all are taken.
     */
    private static synchronized int _findAndHoldFreeIndex() {
    	for (int i = 0; i <= _MAX_INDEX; i++) {
    		if (!_sharedIndexSpaces[i]) {
    			_sharedIndexSpaces[i] = true;
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Takes only indices that _findAndHoldFreeIndex handed out.
     */
    private static synchronized void _releaseIndex(int index) {
    	_sharedIndexSpaces[index] = false;
    }

    /**
     * Create instance with given parameters.
     * @param mediaCode Specify mediaCode for creanvas infrastructure, [a-zA-Z0-9_\-\.]*
     * @param context Specify a UI thread object. Its application context is
     *   used for system services and for opening URLs.
     * @exception IllegalArgumentException
     */

	public SpotLoader(String mediaCode, Activity context) {
        // NOTE: Before this instance is initialized, activities must be initialized.
        // This means this method must be called from Dalvik VM main thread.

        
        // check value - mediaCode must contains following charsets only, and not longer than 63 bytes.
        // a-zA-Z0-9_\-\.
        if (!SpotLoader.isValidMediaCode(mediaCode)) {
            throw new IllegalArgumentException("Incorrect mediaCode was given"+mediaCode);
        }
        
        if (context == null) {
            throw new IllegalArgumentException("Null appContext was given");
        }

        _activity = context;
        _mediaCode = mediaCode;
        // The Handler binds to the Looper of the constructing thread, so every later post runs
        // there; that must be the main thread for dialogs and listeners.
        _appHandler = new Handler();
        // The application context serves system services and starting activities, while the
        // Activity is kept apart for getActivity.
        _appContext = context.getApplicationContext();
        _powerManager = (PowerManager)_appContext.getSystemService(Context.POWER_SERVICE);
        _keyguardManager = (KeyguardManager)_appContext.getSystemService(Context.KEYGUARD_SERVICE);
        try {
			PackageManager pm = _appContext.getPackageManager();
			// A failed package lookup is ignored, so the package info is simply not registered.
			HttpAgent.registerPackageInfo(pm.getPackageInfo(_appContext.getPackageName(), 0));
        } catch(PackageManager.NameNotFoundException e){
        }
        _handlersMap = new IdentityHashMap<Spot, _HandlerWithIndex>(5);
        IdentityHashMap<Object, Future<?>> map = new IdentityHashMap<Object, Future<?>>();
        _activeTasks = Collections.synchronizedMap(map);
        // Its monitor is the lock shared by the click and dialog paths.
        _dialogClickPendingProcess = new DialogClickPendingProcessHolder();
    }
	
	/**
	 * For example "ab" passes, "a" is too short, and "a b" fails because a space is outside the
	 * allowed characters.
	 */
	public static boolean isValidMediaCode(String mediaCode){
		if (mediaCode == null)
			return false;
        if (mediaCode.length() < 2)
            return false;
        if (mediaCode.length() > 63)
            return false;
        // The pattern is anchored, so every character must be a letter, digit, underscore, hyphen
        // or dot.
        if (!mediaCode.matches("^[a-zA-Z0-9_\\-\\.]+$"))
            return false;
        return true;
	}
	
	/**
	 * Fixed address opened by openOptoutInfoPage.
	 */
	public static String optoutInformationUrl() {
		return "http://public.adspot.example/optout/";
	}
	
    /**
     * Register spot handler to get content data.
     * @param spot to set
     * @return true for set correctly, false for already set.
     */
    synchronized boolean putSpot(Spot spot) {
        
        // A spot already registered returns false without taking a second slot.
        _HandlerWithIndex handlex = _handlersMap.get(spot);
        if (handlex != null) {
            return false;
        }
        
        int index = _findAndHoldFreeIndex();
        if (index < 0) {
        	// A collection run gives unreachable loaders a chance to run finalize, which frees
        	// their slots, before the pool is tried once more.
        	System.gc();
        	index = _findAndHoldFreeIndex();
        	if (index < 0) {
        		throw new RuntimeException("IconLoader(s) have too many handler. please remove at first.");
        	}
        }
        
        _HandlerWithIndex handlerWithIdx = new _HandlerWithIndex(spot, index);
        _handlersMap.put(spot, handlerWithIdx);
        
        // The first spot sets the refresh time to zero, so a started loader fetches on its next
        // tick rather than after a full interval.
        if (_handlersMap.size() == 1) {
            refresh();
        }
        return true;

    }
    
    /**
     * Unregister previously registered handler.
     */
    synchronized Spot removeSpot(Spot spot) {
        // Only the slot is freed; the spot's shown content is left as it is.
        _HandlerWithIndex removed = _handlersMap.remove(spot);
        if (removed != null) {
        	_releaseIndex(removed.getIndex());
        	return removed.handler;
        }
        return null;
    }
    
    /**
     * Set refresh interval (unit: second). This value is used when SpotLoader 
     * resets timer for next loading. The value must be in range 
     * REFRESH_INTERVAL_MIN to REFRESH_INTERVAL_MAX.
     */
    public void setRefreshInterval(int delay) {
    	// Both ends are inclusive, so 10 and 1200 pass and 9 throws; the new value is used at the
    	// next check in refresh_main.
    	if (delay < REFRESH_INTERVAL_MIN || delay > REFRESH_INTERVAL_MAX) 
    		throw new IllegalArgumentException("Refresh interval must be in range " +
    				"(REFRESH_INTERVAL_MIN to MAX)");
        _refreshInterval = delay;
    }
    
    public void setUserAttributes(HashMap<String, String> userAttributes) {
    	if(userAttributes == null) {
    		_userAttributes = null;
    	}else {
			// The copy keeps later changes to the caller's map out of the request header, though
			// the getter hands out this internal copy.
			_userAttributes = new HashMap<String, String>(userAttributes);
    	}
    }
    public HashMap<String, String> getUserAttributes() {
    	return _userAttributes;
    }
    
    private boolean ensureHandleClickForSpot(Spot spot) { 
    	return willHandleTapOnSpot(spot);
    }

    /**
     * Called when SpotLoader User touches spot
     */
    synchronized void processTouchSpot(Runnable onNetworkProcessEnd, Spot spot) { 
        
        // The tap runs on the main thread; it only starts work on the scheduler and never waits
        // for the network.
        long timestampNow = System.currentTimeMillis();
        
        // Ignores taps while stopped or within one second of the last accepted tap; a tap at 5800
        // ms after one at 5000 ms is dropped, since 6000 > 5800. The end callback still runs, so
        // the caller is always released.
        if (!_isStarted || _lastTouched + 1000 > timestampNow) {
            if (onNetworkProcessEnd != null) {
                onNetworkProcessEnd.run();
            }
            return;
        }
        
        // Only one click request may be in flight at a time.
        if (hasActiveTouchProcess()) {
        	if (onNetworkProcessEnd != null) {
        		onNetworkProcessEnd.run();
        	}
        	return;
        }
        
        if (!ensureHandleClickForSpot(spot)){
        	if (onNetworkProcessEnd != null) {
        		onNetworkProcessEnd.run();
        	}
        	return;
        }
        // Recorded only after the checks pass, so a dropped or vetoed tap does not start the
        // one-second debounce.
        _lastTouched = timestampNow;
        
        _HandlerWithIndex handlex = _handlersMap.get(spot);
        if (handlex == null) {
            // The debounce time is already set when this throws.
            throw new IllegalArgumentException("Handler for the given spot is not set.");
        }
        
        // A spot with no content has nothing to click through to.
        if (handlex._content == null) {
            if (onNetworkProcessEnd != null)
                onNetworkProcessEnd.run();
            return;
        }
        
        Dialog dialog = null;
        // Content with an expand URL opens a dialog at once, before the click result is known. Its
        // landing URL is reset, so a tap on the dialog waits for the new click result.
        if (handlex._content.getExpandURL() != null) {
        	final AdDialogBuilder dialogFactory = new AdDialogBuilder();
        	dialog = dialogFactory.createDialog(SpotLoader.this, handlex._content);
        	dialogDidCreated(dialog, spot);
        	_activeDialog = dialog;
        	_activeDialogLpURL = null;
        	_activeDialogTouchedSpot = spot;
        	_activeDialogSpotContent = handlex._content;
        	dialog.show();
        	dialogDidShow(dialog, spot);
        }
        
        final DialogImageLoader imgLoader = new DialogImageLoader();
        // The image loader is started only when no image is cached. It records the current-phase
        // index and content, so dialogImageLoaded can tell whether the content changed meanwhile.
        if (handlex._dialogImageContent == null && handlex._content.getExpandURL() != null) {
            imgLoader.imageURL_ = handlex._content.getExpandURL();
            imgLoader._index 								= handlex.getIndexCurrentPhase();
            imgLoader._contentBeforeWaitingDialogImageResponse = handlex._content;
            imgLoader._handlex 								= handlex;
            imgLoader._targetDialog = dialog;
            imgLoader.startSending();
        }
        
        // With no cached landing URL a ClickAgent is queued; with one, the URL is reused and no
        // request is sent.
        if (handlex._lpURL == null) {
        	final ClickAgent clickent = new ClickAgent();
        	clickent._parent 							= SpotLoader.this;
        	clickent._index 							= handlex.getIndexCurrentPhase();
        	clickent._onEndAction 						= onNetworkProcessEnd; 
        	clickent._contentBeforeWaitingClickResponse = handlex._content;
        	clickent._handlex 							= handlex;
        	clickent._spot								= spot;
        	// run is synchronized on this runnable, and the submit and map insert below happen
        	// while holding the same monitor. So the task cannot start until clickent is in
        	// _activeTasks, and its own removal through subtaskStarted always comes after the
        	// insert.
        	Runnable runnable = new Runnable() {
    			@Override public synchronized void run() {
    				clickent.run();
    			}
    		};
    		synchronized(runnable) {
	    		Future<?> f = _sharedScheduler.submit(runnable);
	    		_activeTasks.put(clickent, f);
	    		_pendingClickResult = f;
    		}
        }else {
        	// The cached URL is ready for the dialog right away, so the end callback can run now.
        	_activeDialogLpURL = handlex._lpURL;
        	if (onNetworkProcessEnd != null)
        		onNetworkProcessEnd.run();
        }
               
        // Without an expand URL there is no dialog and no image to deliver.
        if (handlex._content.getExpandURL() == null){
        	return;
        }
            
        // This task shares the one scheduler thread, so it starts only after earlier tasks such as
        // the click request have finished. It then reads the image result and removes itself from
        // the map before passing the image on.
        if (handlex._dialogImageContent == null) {
        	Runnable loadImg = new Runnable() {
				
				@Override
				public void run() {
					DialogImageContent ctnt = imgLoader.getResult();
					SpotLoader.this.subtaskStarted(this);
					dialogImageLoaded(ctnt, imgLoader);
				}
			};
			Future<?> f = _sharedScheduler.submit(loadImg);
			_activeTasks.put(loadImg, f);
			_activeDialogImageRunnable = loadImg;
        }else{
            // The cached image is delivered through the main-thread Handler, just as a freshly
            // loaded one would be.
            final DialogImageContent content = handlex._dialogImageContent;
            _appHandler.post(new Runnable() {

                @Override
                public void run() {
                	if(_dialogImgLoaderListener != null)
                		_dialogImgLoaderListener.didReceiveResult(content);
                }}
            );
        }
    }

    /**
     * Runs when the dialog image is tapped. It first cancels any unfinished image load, since the
     * user has already acted.
     */
    void processTouchDialog(Spot spot)
    {
    	if(!_isStarted)
    		return;
    	
    	Runnable loadImg = _activeDialogImageRunnable;
    	if(loadImg != null) {
    		Future<?> task = _activeTasks.remove(loadImg);
    		if(task != null)
    			task.cancel(true);
    		_activeDialogImageRunnable = null;
    	}
    	// If the first click has no result yet, the next step is parked under the shared lock. The
    	// click callbacks then run it on the scheduler thread; otherwise it runs now.
    	synchronized(_dialogClickPendingProcess) {
    		if(_pendingClickResult != null)
    		{
    			_dialogClickPendingProcess._pendingProcess = new Runnable() {
    				
    				@Override
    				public void run() {
    					processTouchDialogAfterResult(spot);
    				}
    			};
    			return;
    		}
    	}
    	processTouchDialogAfterResult(spot);
    }
    
    /**
     * Without a landing URL the dialog click cannot continue, and the listener hears of the
     * failure. Otherwise the second click request is queued on the scheduler.
     */
    void processTouchDialogAfterResult(Spot spot){
    	if (_activeDialog == null || !_isStarted)
         	return;
    	
    	if(_activeDialogLpURL == null){
    		if(_dialogClickAgentListener != null)
    			_dialogClickAgentListener.didFailToLoad();
    		return;
    	}
    	
    	final DialogClickAgent clickent = new DialogClickAgent();
    	clickent._parent = SpotLoader.this;
    	clickent._lpURL = _activeDialogLpURL;
    	clickent._spot = spot;
    	clickent._content = _activeDialogSpotContent;
    	Runnable runnable = new Runnable() {
			public void run() {
				clickent.run();
			}
		};
		_sharedScheduler.submit(runnable);
    }
    
    
    /**
     * True only while a click Future exists and is neither cancelled nor done; the click callbacks
     * also null it once the result is handled.
     */
    public boolean hasActiveTouchProcess() {
		if(_pendingClickResult == null){
			return false;
		}
		if( _pendingClickResult.isCancelled()){
			return false;
		}
		if( _pendingClickResult.isDone()){
			return false;
		}
		return true;
	}
    
    /**
     * Null is rejected, so _urlOpener is never null.
     */
    public void setURLOpener(URLOpener opener) {
        if (opener == null)
            throw new IllegalArgumentException("Opener cannot be null");
        _urlOpener = opener;
    }
    
    public URLOpener getURLOpener() {
        return _urlOpener;
    }

    public void setDialogBackgroundImage(Drawable image) {
    	_dialogBackgroundImage = image;
    }
    
    public Drawable getDialogBackgroundImage() {
    	return _dialogBackgroundImage;
    }

    public void setDialogCloseButtonImage(Drawable image) {
    	_dialogCloseButtonImage = image;
    }
    
    public Drawable getDialogCloseButtonImage() {
    	return _dialogCloseButtonImage;
    }

    public void setWillHandleTapOnSpotListener(WillHandleTapOnSpotListener listener) {
    	_willHandleTapOnSpotListener = listener;
    }

    public void setWillOpenURLListener(WillOpenURLListener listener) {
    	_willOpenURLListener = listener;
    }

    public void setWillOpenURLAfterOpenDialogListener(WillOpenURLAfterOpenDialogListener listener) {
    	_willOpenURLAfterOpenDialogListener = listener;
    }

    public void setDialogDidCreatedListener(DialogDidCreatedListener listener) {
    	_dialogDidCreatedListener = listener;
    }

    public void setDialogDidShowListener(DialogDidShowListener listener) {
    	_dialogDidShowListener = listener;
    }

    public void setWillHandleDialogClickedListener(WillHandleDialogClickedListener listener) {
    	_willHandleDialogClickedListener = listener;
    }

    public void setWillHandleDialogCloseButtonClickedListener(WillHandleDialogCloseButtonClickedListener listener) {
    	_willHandleDialogCloseButtonClickedListener = listener;
    }
    
    /**
     * Start loading network process. You must call this method from
     * UI thread as same as putSpot() and removeSpot(). 
     * 
     * @return true if loading is started, otherwise false.
     */
    public synchronized boolean startLoading() {
        if (_isStarted) {
            Log.v("mrd", "Already loading is started.");
            return false;
        }
        
        // A repeated call returns false without scheduling a second loop.
        _isStarted = true;
        
        
        Runnable command = new Runnable() {
        	
        	@Override
			public void run() {
        		refresh_main();
			}

		};
		
		// First run after 100 ms, then 1000 ms after each run ends; refresh_main decides on each
		// tick whether a fetch is due. The Future is kept so stopLoading can cancel the loop.
		ScheduledFuture<?> f = _sharedScheduler.scheduleWithFixedDelay(command, 100, 1000, TimeUnit.MILLISECONDS);
		_activeTasks.put(command, f);
        
        return true;
    }
    
    
    /**
     * Stops loading network pipeline. You must call this method from UI thread.
     * 
     * @return true if loading is stopping.
     */
    public synchronized boolean stopLoading() {
        if (!_isStarted) {
            Log.v("mrd", "Loading is stopped.");
            return false;
        }
        _isStarted = false;
        
		// Clearing under the shared lock means a click that finishes later finds no parked dialog
		// step to run.
		synchronized (_dialogClickPendingProcess) {
			_pendingClickResult = null;
			_dialogClickPendingProcess._pendingProcess = null;
		}
		
		// The keys are copied first, so entries can be removed while looping without changing the
		// set being walked.
		Object[] keys = _activeTasks.keySet().toArray();
		for (Object key : keys) {
			
			Future<?> task = _activeTasks.remove(key);
			if (task != null) {
				// cancel(true) also interrupts a task that is already running.
				task.cancel(true);
			}
		}
		_activeDialogImageRunnable = null;
        // Both are reset, so after a restart the first tick fetches at once and the first tap is
        // not debounced.
        _lastRefreshed = 0;
        _lastTouched   = 0;
        
        // Spots are told to clear their content, not told of a failure.
        clearContentAll(false);
        
        return true;
    }
    
    /**
     * Immediately refresh current SpotHandler if process is currently started.
     * If all SpotHandler(s) are removed, or stopLoading() was called before 
     * This method call, this method does nothing.
     */
    public synchronized void refresh() {
        // Does not fetch itself; zeroing the time lets the next tick of the running loop see the
        // interval as passed.
        if (!_isStarted)
            return;
        _lastRefreshed = 0;
    }
    
    
    protected Activity getActivity()
    {
    	return _activity;
    }
    
    protected Spot getActiveDialogTouchedSpot()
    {
    	return _activeDialogTouchedSpot;
    }
    
    
	/*********
	 * Listener Implements
	 */
	
    /**
     * Called responds to tap event on the ad spot view has created by the SpotLoader.
     * @param spot
     * @return false to ignore the tap, true otherwise.
     */
    protected boolean willHandleTapOnSpot(Spot spot) {
    	
    	// The listener is read into a local once, so a concurrent setter cannot swap it between
    	// the null check and the call. If it throws, the tap counts as accepted.
    	WillHandleTapOnSpotListener listener = _willHandleTapOnSpotListener;
    	if(listener != null){
	        try {
	        	return listener.willHandleTapOnSpot(spot);
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
    	}
    	return true;
    }
    
    /**
     * Returns true when no listener is set or the listener throws.
     */
    protected boolean willOpenURL(String url, Spot spot) {
    	WillOpenURLListener listener = _willOpenURLListener;
		if(listener != null){
	    	try {
	    		
	    		return listener.willOpenURL(url, spot);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
		}
    	return true;
    }
    
    /**
     * Returns true when no listener is set or the listener throws.
     */
    protected boolean willOpenURLAfterOpenDialog(String url, Spot spot) {
    	WillOpenURLAfterOpenDialogListener listener = _willOpenURLAfterOpenDialogListener;
		if(listener != null){
	    	try {
	    		
	    		return listener.willOpenURLAfterOpenDialog(url, spot);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
		}
    	return true;
    }
    
    protected void dialogDidCreated(Dialog dialog, Spot spot) {
    	DialogDidCreatedListener listener = _dialogDidCreatedListener;
		if(listener != null){
		   	try {
		 		
		   		listener.dialogDidCreated(dialog, spot);
		   	}catch(Exception e){
		   		e.printStackTrace();
		   	}
		}
    }
    
    protected void dialogDidShow(Dialog dialog, Spot spot) {
    	DialogDidShowListener listener = _dialogDidShowListener;
		if(listener != null){
		   	try {
		 		
		   		listener.dialogDidShow(dialog, spot);
		   	}catch(Exception e){
		   		e.printStackTrace();
		   	}
		}
    }
    
    /**
     * The listener is told first, then the tap goes on to the click logic; a throwing listener
     * does not stop that.
     */
    protected void dialogImageWasClicked(Dialog dialog, View view, Spot spot) {
    	WillHandleDialogClickedListener listener = _willHandleDialogClickedListener;
		if(listener != null){
		   	try {
		 		
		   		listener.willHandleDialogClicked(dialog, spot);
		   	}catch(Exception e){
		   		e.printStackTrace();
		   	}
		}
    	processTouchDialog(spot);
    }
    
    /**
     * Clears the dialog state before dismissing, so later dialog steps and refresh_main no longer
     * see an open dialog.
     */
    protected void dialogCloseButtonWasClicked(Dialog dialog, View view, Spot spot) {
    	WillHandleDialogCloseButtonClickedListener listener = _willHandleDialogCloseButtonClickedListener;
		if(listener != null){
		   	try {
		 		
		   		listener.willHandleDialogCloseButtonClicked(dialog, spot);
		   	}catch(Exception e){
		   		e.printStackTrace();
		   	}
		}
    	_activeDialog = null;
    	_activeDialogLpURL = null;
        dialog.dismiss();
    }
    
    /**
     * Does nothing unless a dialog is recorded and still showing.
     */
    public void closeDialog(){
    	
    	Dialog dialog = _activeDialog;
    	if(dialog == null)
    		return;
    	if(!dialog.isShowing())
    		return;
    	_activeDialog = null;
        _activeDialogLpURL = null;
        dialog.dismiss();
    }
    
    
    /**
     * Ignored while a click request is pending; otherwise the address is opened on the main
     * thread, and any error from the opener is printed.
     */
    protected void openOptoutInfoPage() {
		if(hasActiveTouchProcess()) {
			return;
		}
		final String optoutURL = optoutInformationUrl();
		_appHandler.post(new Runnable() {
		    @Override
            public void run() {
		        if (Config.LOG_LEVEL_ > 0) {
		            Log.v("mrd", "now open url: " + optoutURL);
		        }
		        try {
		        	_urlOpener.openURL(optoutURL);
		        }catch(Exception e){
		        	e.printStackTrace();
		        }
		    }
		});
	}
	
    
    
    /*************
     * MAIN FUNCTIONS
     *************/
    /**
     * Process one refresh sequence: load the session key if necessary,
     * load content from network, then set content to each SpotHandler(s).
     */
    private void refresh_main() {

    	// Runs on the scheduler thread; network results are read directly here, so a slow reply
    	// holds up other queued tasks.
    	if (Config.LOG_LEVEL_ > 2) {
    		Log.v("mrd", "refresh_main: "+this);
    	}
        if (_sessionKey == null) {
        	// The ad-tracking lookup is tried only while its result is unknown, for at most five
        	// attempts (counts 0 to 4), and only when Play Services are available. After that the
        	// session key is requested without it.
        	if(_shouldLimitAdTracking == null && (_numRetryLoadPlayServices <=4 ) && AdvertisingIdLoader.initPlayServicesEnabled(_appContext)){
        		long now = System.currentTimeMillis();
        		if (_nextRetryLoadPlayServices > now) {
        			if (Config.LOG_LEVEL_ > 0) {
        				Log.v("mrd", "skipped:(_nextRetryLoadPlayServices:"+_nextRetryLoadPlayServices);
        			}
        			return ;
        		}
        		AdvertisingIdLoader loadIdfa = new AdvertisingIdLoader(_appContext);
        		// The lookup runs on its own thread and is waited on for at most 10 seconds, so a
        		// hung lookup cannot hold the scheduler longer than that.
        		Thread adIdThread = new Thread(loadIdfa);
        		adIdThread.start();
        		try {
        			adIdThread.join(10000);
        		}catch(InterruptedException e){
        			adIdThread.interrupt();
        			// Back-off is 2^n seconds capped at the refresh interval: with the default 30
        			// s, attempts 0, 3 and 5 wait 1, 8 and 30 seconds.
        			long duration = (1 << _numRetryLoadPlayServices) * 1000L;
	        		
	        		if (duration > _refreshInterval * 1000L) {
	        			duration = _refreshInterval * 1000L;
	        		}
	        		_nextRetryLoadPlayServices = now + duration;
	        		_numRetryLoadPlayServices++;
        			return ;
        		}
        		// A lookup still running after the timeout is interrupted and its result read as
        		// it stands, which is usually null and so leads to a retry.
        		if(adIdThread.isAlive()) {
        			adIdThread.interrupt();
        		}
        		Boolean isLAT = loadIdfa.shouldLimitAdTracking();
        		if (isLAT == null) {
        			long duration = (1 << _numRetryLoadPlayServices) * 1000L;
	        		
	        		if (duration > _refreshInterval * 1000L) {
	        			duration = _refreshInterval * 1000L;
	        		}
	        		_nextRetryLoadPlayServices = now + duration;
	        		_numRetryLoadPlayServices++;
        			return ;
        		}
        		// Once set, the check above fails on every later tick, so the ID is looked up once
        		// per process.
        		_shouldLimitAdTracking = isLAT;
        		_advertisingId = loadIdfa.getAdvertisingId();
        	}
    		// The session-key request has its own back-off gate, separate from the lookup's.
    		long now = System.currentTimeMillis();
    		if (_nextRetryLoadSessionKey > now) {
    			if (Config.LOG_LEVEL_ > 0) {
    				Log.v("mrd", "skipped:(_nextRetryLoadSessionKey:"+_nextRetryLoadSessionKey);
    			}
    			return ;
    		}

    		SessKeyLoader loadSessKey = new SessKeyLoader();
    		if (Config.LOG_LEVEL_ > 0) {
    			Log.v("mrd", "start loading session key");
    		}
            loadSessKey.startSending();
            
        	String sessionKey = loadSessKey.getResult();
        	if (sessionKey == null) {
        		// Same back-off formula, with its own counter. The count is checked before it is
        		// increased, so from the fifth straight failure onward each failure also tells all
        		// spots they failed.
        		long duration = (1 << _numRetryLoadSessionKey) * 1000L;
        		
        		if (duration > _refreshInterval * 1000L) {
        			duration = _refreshInterval * 1000L;
        		}
        		
        		_nextRetryLoadSessionKey = now + duration;
        		if (_numRetryLoadSessionKey > 3) {
        			failedToLoadAll();
        		}
        		_numRetryLoadSessionKey++;
        		return ;
        	}
        	
        	_sessionKey = sessionKey;
        }
        
        long now = System.currentTimeMillis();
        // For example, last refreshed at 10000 ms with a 30 s interval is skipped until now
        // reaches 40000 ms.
        if (_lastRefreshed + _refreshInterval * 1000L > now) {
            if (Config.LOG_LEVEL_ > 0) {
                Log.v("mrd", "skipped:"
                        + "(lastRefreshed:"+_lastRefreshed+", interval:"+_refreshInterval+"000, now:"+now);
            }
            return;
        }
        
        // No fetch while the screen is off or the keyguard is up.
        if (!_isAppScreenOpen()) {
            if (Config.LOG_LEVEL_ > 0) {
                Log.v("mrd", "skipped. Screen is locked");
            }
            return ;
        }

        // Content is not swapped while a dialog is open over it.
        Dialog dialog = _activeDialog;
        if (dialog != null && dialog.isShowing()) {
            if (Config.LOG_LEVEL_ > 0) {
                Log.v("mrd", "skipped. Dialog is Showing");
            }
            return ;
        }
        
        // Set before the request, so a failed fetch still waits a full interval before the next
        // try.
        _lastRefreshed = now;
        

        if (Config.LOG_LEVEL_ > 0) {
            Log.v("mrd", "sess key:"+_sessionKey);
        }
        
        // Each spot asks for its next-phase index, so the answer can be matched back without
        // touching the current content.
        final int[] indices = getHandlerIndices();
        if (indices == null || indices.length == 0) {
            if (Config.LOG_LEVEL_ > 0) {
                Log.v("mrd", "skipped. empty handlerIndices");
            }
            return ;
        }
        
        try {
            if (Config.LOG_LEVEL_ > 0) {
                Log.v("mrd", "indices:"+Arrays.toString(indices));
            }
            
        	// The loader needs its parent to read the user attributes for the request header.
        	BannerListLoader bnListLoader = new BannerListLoader(indices, _mediaCode);
        	bnListLoader._parent = SpotLoader.this;
        	bnListLoader.startSending();
        	
            if (Config.LOG_LEVEL_ > 0) {
                Log.v("mrd", "send started: loader="+this);
            }
            
            // Parsing has already started each stub's image request; the result holds only stubs
            // the XML actually produced.
            SpotContentStub[] stubs = bnListLoader.getResult();
            
            if (Config.LOG_LEVEL_ > 0) {
                Log.v("mrd", "stubs:"+Arrays.toString(stubs));
            }
            if (stubs != null) {
            	for (int i = 0; i < stubs.length; i++) {
            		if (stubs[i] == null) {
            			continue;
            		}
            		final SpotContentStub currentStub = stubs[i];
            		// One task per stub reads its image result, removes itself from the task map,
            		// and passes the result to contentLoaded; a null result reaches the spot as a
            		// failure.
            		Runnable loadImg = new Runnable() {
            			public void run() {
            				SpotContent ctnt = currentStub.getResult();
                			SpotLoader.this.subtaskStarted(this);	            			
	            			contentLoaded(currentStub.idx_, ctnt);
            			}
            		};
            		Future<?> f = _sharedScheduler.submit(loadImg);
            		_activeTasks.put(loadImg, f);
            	}
            }
        } catch (Exception e) {
            if (Config.LOG_LEVEL_ > 0) {
                Log.w("mrd", "Exception:"+e);
                e.printStackTrace();
            }
            failedToLoadAll();
        }
    }
    
    private boolean _isAppScreenOpen() {
        
        if (!_powerManager.isScreenOn())
            return false;
        
        if (_keyguardManager.inKeyguardRestrictedInputMode())
            return false;
        
        return true;
    }
    
    /**
     * Synchronized with putSpot and removeSpot, so the array size matches the number of entries
     * walked.
     */
    protected synchronized int[] getHandlerIndices() {
        int[] indexes = new int[_handlersMap.size()];
        int i = 0;
        for (_HandlerWithIndex handlerWithIndex : _handlersMap.values()) {
            indexes[i++] = handlerWithIndex.getIndexNextPhase();
        }
        return indexes;
    }
    
    /**
     * Finds the handler whose next-phase index equals idx, flips its phase, stores the content and
     * drops the cached URL and image. For slot 3 showing phase 3, a reply for idx 53 matches and
     * makes 53 current and 3 next. A reply whose index matches no handler is dropped, and the spot
     * is called outside the lock.
     */
    protected void contentLoaded(final int idx, SpotContent content) {
        
        if (Config.LOG_LEVEL_ > 0) {
            Log.i("mrd", "Content loaded for idx:"+idx+", content:"+content);
        }
        
        Spot handler = null;
        synchronized (this) {
            Iterator<_HandlerWithIndex> iter = _handlersMap.values().iterator();
            while (iter.hasNext()) {
                _HandlerWithIndex handlex = iter.next();
                if (handlex.getIndexNextPhase() != idx) {
                    continue;
                }
                handler = handlex.handler;
                handlex.switchPhase();
                handlex.setContent(content);
                handlex._lpURL = null;
                handlex._dialogImageContent =null;
                break;
            }
        }
        
        if (handler == null) {
            return;
        }
        try {
            if (content != null){
            	handler.spotLoaderDidReceiveContent(SpotLoader.this, content);
            }else {
            	handler.spotLoaderDidFailToLoad(SpotLoader.this);
            }
        }catch(Exception e){
            //Exception handling, user written code might occure vm exception.
            Log.w("mrd", "Exception occured during process handler:");
            // A throwing spot only gets logged, so one faulty callback does not break the loader.
            Log.w("mrd", ""+e);
            Log.w("mrd", ""+Arrays.toString(e.getStackTrace()));
        }
    }
    
    /**
     * Used when the session key or the banner list cannot be loaded.
     */
    protected void failedToLoadAll() {

        if (Config.LOG_LEVEL_ > 0) {
            Log.i("mrd", "Failed to load content all");
        }

        clearContentAll(true);
    }
    
    /**
     * isError picks which callback each spot gets: a failure callback, or a request to clear its
     * content.
     */
    protected void clearContentAll(boolean isError) {
        
        // Copy the handlers, then notify each spot handler outside the lock.
        IdentityHashMap<Spot, _HandlerWithIndex> handlersArr;
        
        synchronized (this) {
            // A shallow copy: the handler objects stay shared, and only the map is new.
            handlersArr = new IdentityHashMap<Spot, _HandlerWithIndex>(_handlersMap);
        }
        
        for (_HandlerWithIndex handlex : handlersArr.values()) {
            try {
            	if(isError){
	            	handlex.handler.spotLoaderDidFailToLoad(SpotLoader.this);
            	}else{
            		handlex.handler.spotLoaderClearContent(SpotLoader.this);
            	}
            } catch(Exception e){
                //Exception handling, user written code might occure vm exception.
                Log.w("mrd", "Exception occured during process handler:");
                Log.w("mrd", ""+Arrays.toString(e.getStackTrace()));
            }
        }

    }
    
    /**
     * Runs on the scheduler thread after a click returns a landing URL. The main-thread part
     * stores the URL only if the content and phase are unchanged, releases the caller, and opens
     * the wrapped URL only for content without a dialog and only with listener consent.
     */
    private void clickAgentDidReceiveLpUrl(final String lpURL, final ClickAgent clickent){
    	final String interURL = wrapLpURL(lpURL);
    	if (Config.LOG_LEVEL_ > 0) {
	    	Log.v("mrd", "interURL: " + interURL);
    	}
    	
    	final Runnable onEndAction = clickent._onEndAction;
    	
    	this._appHandler.post(new Runnable() {
    		public void run() {
    			if (Config.LOG_LEVEL_ > 0) {
    				Log.v("mrd", "now open url: " + interURL);
    			}
    			try {
    				if (clickent._contentBeforeWaitingClickResponse.getExpandURL() != null) {
    					synchronized (SpotLoader.this) {
    						// NOTE: Original SpotContent of this click handling is changed 
    						// when we got response just now. In this case, we must not store 
    						// the URL into handler which already has another content.
    						if (clickent._contentBeforeWaitingClickResponse == clickent._handlex._content
    								&& clickent._index == clickent._handlex.getIndexCurrentPhase())
    						{
    							clickent._handlex._lpURL = lpURL;
    						}   							
    					}
    				}
    				
    				if (onEndAction != null){
    					onEndAction.run();
    				}
    				
    				if (clickent._contentBeforeWaitingClickResponse.getExpandURL() == null) {
    					boolean shouldOpen = willOpenURL(lpURL, clickent._spot);
    					if (shouldOpen){
	    				_urlOpener.openURL(interURL);

    					
    					}
    				}
    				// Runs for dialog and non-dialog content alike, whether or not the URL was
    				// opened.
    				CvStorage.addSession(_sessionKey,_appContext);
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
        });
	
    	// Under the shared lock the URL is handed to an open dialog and the pending marker is
    	// cleared, so hasActiveTouchProcess turns false. A parked dialog step then runs on this
    	// thread and finds the URL ready.
    	synchronized (_dialogClickPendingProcess) {
    		if(_activeDialog != null){
    			_activeDialogLpURL = lpURL;
    		}
    		_pendingClickResult = null;
    		Runnable dialogPending = _dialogClickPendingProcess._pendingProcess;
    		if(dialogPending != null) {
    			dialogPending.run();
    			_dialogClickPendingProcess._pendingProcess = null;
    		}
    	}
    }
    
    /**
     * On failure the caller is released on the main thread and the dialog URL is cleared, so a
     * parked dialog step that runs next reports didFailToLoad.
     */
    private void clickAgentDidFailToReceiveLpUrl(ClickAgent clickent) {
    	if(clickent._onEndAction != null ){
    		_appHandler.post(clickent._onEndAction);
    	}
    	synchronized (_dialogClickPendingProcess) {
    	
    		_activeDialogLpURL = null;
    		_pendingClickResult = null;
    		Runnable dialogPending = _dialogClickPendingProcess._pendingProcess;
    		if(dialogPending != null) {
    			dialogPending.run();
    			_dialogClickPendingProcess._pendingProcess = null;
    		}
    	}
    }
    
    /**
     * The listener is called on the scheduler thread. The dialog is dismissed and the URL opened
     * later on the main thread, after the listener has been told.
     */
    private void dialogClickAgentDidReceiveResult(String lpURL,final  DialogClickAgent clickent){
    	final String interURL = wrapLpURL(lpURL);
    	if(_dialogClickAgentListener != null)
    		_dialogClickAgentListener.didReceiveResult();
    	
    	this._appHandler.post(new Runnable() {
    		
    		@Override
    		public void run(){
    			if (Config.LOG_LEVEL_ > 0) {
    				Log.v("mrd", "now open url: " + interURL);
    			}
    			try {
    				Dialog dialog = _activeDialog;
    				if(dialog != null && dialog.isShowing()){
    					dialog.dismiss();
    					_activeDialog = null;
    				}
    				boolean shouldOpen = willOpenURLAfterOpenDialog(lpURL, clickent._spot);
    				if (shouldOpen){
    					_urlOpener.openURL(interURL);
    				}
    			}catch(Exception e) {
    				e.printStackTrace();
    			}
    		}
		});
    }
    
    /**
     * Called on the scheduler thread. The main-thread part drops the image when the dialog it was
     * loaded for is no longer the active one, and otherwise always passes it to the listener. It
     * is cached only when content and phase are unchanged.
     */
    private void dialogImageLoaded(
    		final DialogImageContent content,final  DialogImageLoader imgLoader)
    {
    	
        _appHandler.post(new Runnable() {

			@Override
			public void run() {
				if (imgLoader._targetDialog != _activeDialog){
					return;
				}
				synchronized (SpotLoader.this) {
					// NOTE: Original SpotContent of this image loading is changed 
					// when we got response just now. In this case, we must not store 
					// the image into handler which already has another content.
					if (imgLoader._contentBeforeWaitingDialogImageResponse == imgLoader._handlex._content
							&& imgLoader._index == imgLoader._handlex.getIndexCurrentPhase())
					{
						imgLoader._handlex._dialogImageContent = content;
					}
				}
				if(_dialogImgLoaderListener != null)
					_dialogImgLoaderListener.didReceiveResult(content);
			}
		});
    	// Cleared at once on the scheduler thread, before the posted part runs, so a dialog tap
    	// after this point has no load to cancel.
    	_activeDialogImageRunnable = null;
    }
    
    /**
     * Uri.encode percent-escapes the whole landing URL, so its own ? and & cannot break the jump
     * request's query string.
     */
    private String wrapLpURL(String lpURL){
    	String encodedURL = Uri.encode(lpURL);
    	return HttpAgent.baseURL() + _mediaCode + "/jump.cgi?url="+encodedURL+"&bt=g"
                + "&ucd="+_sessionKey;
    }

    
    /**
     * A task removes itself once it starts, so from then on stopLoading no longer cancels it.
     */
    private void subtaskStarted(Runnable r) {
    	_activeTasks.remove(r);
    }
    
    /**
     * run executes on a short-lived thread; refresh_main reads the two result fields only after
     * joining it, or after the join times out.
     */
    private static class AdvertisingIdLoader implements Runnable {

    	private String _advertisingId = null;
    	private Boolean _isLAT = null;
    	private Context _context;
		private static Boolean _playServicesEnabled = null;
		private static Integer _playServicesUnavailableCause = null;

		/**
		 * Returns the value cached by initPlayServicesEnabled.
		 */
		private static boolean playServicesEnabled() {
			return _playServicesEnabled;
		}

		/**
		 * The result is cached after the first call. Devices at Froyo or older are reported as
		 * unavailable without asking, and an IllegalStateException from the check is taken to mean
		 * available.
		 */
		private static boolean initPlayServicesEnabled(Context ctxt) {
			if (_playServicesEnabled != null) 
				return _playServicesEnabled;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				_playServicesEnabled = false;
				return _playServicesEnabled;
			}
    			try {
    				_playServicesUnavailableCause = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctxt);
    				if (_playServicesUnavailableCause == ConnectionResult.SUCCESS) {
    					_playServicesEnabled = true;
    				}else{
    					_playServicesEnabled = false;
    				}
    				if (Config.LOG_LEVEL_ > 0) {
    					Log.v("mrd", "GooglePlayServices library versiojn=7095000");
    				}
    				if (Config.LOG_LEVEL_ > 0) {
    					Log.v("mrd", "isGooglePlayServicesAvailable ="+_playServicesEnabled);
    				}
    			}catch(IllegalStateException e){
    				Log.e("mrd", "*** Could not get AdvertisingIdClient$Info. Don`t you forget adding meta-data tag com.google.android.gms.version in AndroidManifext.xml ?");
    				_playServicesEnabled = true;
    				return true;
    			}
			return _playServicesEnabled;
		}

		protected static Integer getPlayServicesUnavailableCause() {
			return _playServicesUnavailableCause;
		}
    	private AdvertisingIdLoader(Context ctxt) {
    		_context = ctxt;
    	}

    	public void run() {
    		try {
	        	// An IOException or a Play Services exception leaves both fields null, which
	        	// refresh_main reads as failed and retries. An IllegalStateException is rethrown
	        	// and ends only this helper thread.
	        	AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
	        	_isLAT = advertisingIdInfo.isLimitAdTrackingEnabled();
	        	_advertisingId = advertisingIdInfo.getId();
	    	}catch(IOException e){
	    		if (Config.LOG_LEVEL_ > 0) {
	    			e.printStackTrace();
	    		}
	    	}catch(IllegalStateException e) {
	    		Log.e("mrd", "*** Could not get AdvertisingIdClient$Info. Don`t you forget adding meta-data tag com.google.android.gms.version in AndroidManifext.xml ?");
	    		throw new IllegalStateException(e);
	    	}catch(GooglePlayServicesNotAvailableException e) {
	    		return;
	    	}catch(GooglePlayServicesRepairableException e) {
	    		return;
	    	}
    	}
		protected Boolean shouldLimitAdTracking() {
			return _isLAT;
		}
		protected String getAdvertisingId() {
			return _advertisingId;
		}
    }
    
    /**
     * Sends the first click for the spot's current-phase index. Only a 301 or 302 answer counts,
     * redirects are not followed, and the result is the Location header, which is the landing URL.
     */
    private static class ClickAgent extends HttpAgent<String> implements Runnable
    {
        private SpotContent _contentBeforeWaitingClickResponse;
        private int _index;
        private _HandlerWithIndex _handlex;
        private Runnable _onEndAction; // will run in main thread
        private SpotLoader _parent;
        private Spot _spot;
        
        
        @Override
        public String getURLString() {
        	return baseURL() + _parent._mediaCode + "/click.cgi?ucd="+_sessionKey+"&idx="+_index;
        }
        
        @Override
        protected boolean isStatusLineValid(StatusLine statusLine) {
            
            int sts = statusLine.getStatusCode();
            if (sts == HttpStatus.SC_MOVED_PERMANENTLY || sts == HttpStatus.SC_MOVED_TEMPORARILY) {
                return true;
            } else {
                return false;
            }
        }
        
        @Override
        protected boolean shouldRedirectAutomatically() {
            return false;
        }
        
        /**
         * @return the Location header of the redirect, or null if missing.
         */
        @Override
        protected String readContentFromResponse(HttpResponse response) {
            
            Header[] headers = response.getHeaders("Location");
            if ((headers != null && headers.length != 0)) {

                return headers[0].getValue();
            } else {
                return null;
            }
        }

        @Override
        public void run() {
            // Removes itself from the task map first; the key is this agent, inserted before the
            // task could start.
            _parent.subtaskStarted(this);
            startSending();
            String lpURL = getResult();
            if (Config.LOG_LEVEL_ > 0) {
                Log.v("mrd", "clickent("+getURLString()+") \n lpURL: "+lpURL);
            }
            // A missing Location header or a failed request comes back null and goes down the
            // failure path.
            if (lpURL != null) {
                _parent.clickAgentDidReceiveLpUrl(lpURL, this);
            } else {
                _parent.clickAgentDidFailToReceiveLpUrl(this);
            }
        }
    }
    
    /**
     * Sends the second click from the dialog, adding the content key when the content is known.
     */
    private static class DialogClickAgent extends HttpAgent<String> implements Runnable
    {
    	private SpotLoader _parent;
    	private String _lpURL;
    	private Spot _spot;
    	private SpotContent _content;
    	
    	@Override
        public String getURLString() {
    		if(_content != null){
        		return baseURL() + _parent._mediaCode + "/click2nd.cgi?"+"ucd="+_sessionKey+"&key="+_content.getKey();
    		}else{
    			return baseURL() + _parent._mediaCode + "/click2nd.cgi?"+"ucd="+_sessionKey;
    		}
        }
    	
    	@Override
        protected String readStream(InputStream stream) {
    		String resultText = null;
    		byte[] buf = new byte[200];
    		try {
    			try {
    				int len = stream.read(buf);
    				if (len > 0) {
    					resultText = new String(buf,0,len);
    				}
    			}catch(IOException e) {
    				e.printStackTrace();
    			}
    		}finally{
                try {stream.close();} catch (IOException e) {}
            }
    		return resultText;
    	}
    	
        /**
         * The result is discarded, so the success callback runs whatever the server answered.
         */
        public void run(){
        	startSending();
            getResult();
            _parent.dialogClickAgentDidReceiveResult(_lpURL, this);
        }
    }
    
    private static class DialogImageLoader extends HttpAgent<DialogImageContent> {
        String imageURL_;
        private int _index;
        private SpotContent _contentBeforeWaitingDialogImageResponse;
        private _HandlerWithIndex _handlex;
        private Dialog _targetDialog;
        
		@Override
        public void startSending() {
            // Without an image URL no request is made.
            if (imageURL_ == null) {
                return;
            }
            super.startSending();
        }
        
        @Override
        public String getURLString() {
            return imageURL_;
        }
        
        /**
         * Returns null when the response has no Content-Type; a GIF is decoded as an animation and
         * anything else as a still bitmap.
         */
        @Override
        protected DialogImageContent readContentFromResponse(HttpResponse response) throws IllegalStateException, 
                IOException, RuntimeException {
            
            Header[] headers = response.getHeaders("Content-Type");
            if (headers == null || headers.length == 0) {
            	return null;
            }
            String contentType = headers[0].getValue();
            
            /* Content-Length is not always contained in response header.
             * That means, we need not to use Content-Length for allocate
             * buffer.
             */

            InputStream stream = response.getEntity().getContent();
            DialogImageContent content = null;
            if (contentType.startsWith("image/gif")) {
            	content = _readStreamAsGifAnim(stream);
            }else{
            	content = _readStreamAsBitmap(stream);
            }

            return content;
        }
        
        /**
         * The stream is wrapped in an 8 KB buffer unless it already is one. The decoded bitmap
         * becomes a one-frame content with a value of 1000.
         */
        protected DialogImageContent _readStreamAsBitmap(InputStream stream) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.outHeight = 600;
            options.outWidth = 500;

            Rect padding = new Rect(0, 0, 0, 0);
            
            if (!(stream instanceof BufferedInputStream)){
            	stream = new BufferedInputStream(stream, 8192);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(stream, padding, options);
            if (bitmap == null) {
                return null;
            }
            
            DialogImageContent content = new DialogImageContent();
            content.addImage(bitmap, 1000);
            return content;
        }
        
        /**
         * Any non-zero status from the decoder gives null. Each frame is added with its own delay,
         * so delays of 100 and 200 are stored as 100 and 200.
         */
        protected DialogImageContent _readStreamAsGifAnim(InputStream stream) {
        	GifDecoder decoder = new GifDecoder();
        	int decoderStatus = decoder.read(stream);
        	if (decoderStatus != 0) { 
        		return null;
        	}
        	
        	DialogImageContent content = new DialogImageContent();
        	
        	int frameCount = decoder.getFrameCount();
            for (int i = 0; i < frameCount; i++) {
            	Bitmap bitmap = decoder.getFrame(i);
            	int delay = decoder.getDelay(i);
            	
            	assert bitmap != null : "Cannot create bitmap";
            	content.addImage(bitmap, delay);
                
            }
            
            content.setLoopCount(decoder.getLoopCount());
            return content;
        }
    }
    
    
    /**
     * Loads one banner image described by the list XML, and caches the result under the content
     * key with an X appended. The cache is a WeakHashMap, so the garbage collector can drop
     * entries and a miss falls back to the network.
     */
    private static class SpotContentStub extends HttpAgent<SpotContent> {
    	static final WeakHashMap<String, SpotContent> _sharedContentCache 
    	= new WeakHashMap<String, SpotContent>(15);
    	
        String spotURL_;
        String expandURL_;
        int idx_;
        String title_;
        String alt_;
        String key_;
        SpotContent cachedResult_;
        boolean hasEffect_ = false;
        
        /**
         * On a cache hit the result is kept and no request is sent; without an image URL nothing
         * is sent either.
         */
        @Override
        public void startSending() {
        	SpotContent content = null;
        	synchronized(_sharedContentCache) {
        		content = _sharedContentCache.get(key_+"X");
            }
            if (content != null) {
            	cachedResult_ = content;
            	return;
            }
            
            if (spotURL_ == null) {
                // NOTE: we do not cause Exception, we just ignnore the data.
                return;
            }
        	super.startSending();
        }
        
        /**
         * The cache is checked first. A network result is stored for later stubs with the same
         * key, and null results are never cached.
         */
        @Override
        public SpotContent getResult() {
            if (cachedResult_ != null) {
                return cachedResult_;
            }
            
            if (spotURL_ == null) {
                // NOTE: we do not cause Exception, we just ignnore the data.
                return null;
            }
            
            SpotContent result = super.getResult();
            
            if (result == null) {
                return null;
            }
            cachedResult_ = result;
        	synchronized(_sharedContentCache) {
        		_sharedContentCache.put(key_+"X", cachedResult_);
            }

            return cachedResult_;
        }
        
        @Override
        public String getURLString() {
            return spotURL_;
        }
        
        @Override
        protected SpotContent readContentFromResponse(HttpResponse response) throws IllegalStateException, 
                IOException, RuntimeException {
            
            Header[] headers = response.getHeaders("Content-Type");
            if (headers == null || headers.length == 0) {
                return null;
            }
            String contentType = headers[0].getValue();
            
            /* Content-Length is not always contained in response header.
             * That means, we need not to use Content-Length for allocate
             * buffer.
             */

            InputStream stream = response.getEntity().getContent();
            SpotContent spotContent = null;
            if (contentType.startsWith("image/gif")) {
            	spotContent = _readStreamAsGifAnim(stream);
            }else{
            	spotContent = _readStreamAsBitmap(stream);
            }

            return spotContent;
        }
        
        /**
         * The returned content also carries the title, alt text, expand URL, effect flag and key
         * taken from the XML.
         */
        protected SpotContent _readStreamAsBitmap(InputStream stream) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.outHeight = 114;
            options.outWidth = 114;
            Rect padding = new Rect(0, 0, 0, 0);
            
            if (!(stream instanceof BufferedInputStream)){
            	stream = new BufferedInputStream(stream, 8192);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(stream, padding, options);
            if (bitmap == null) {
                return null;
            }
            
            SpotContent content = new SpotContent();
            content.addImage(bitmap, 1000);
            
            content.setTitle(title_);
            content.setExpandAltText(alt_);
            content.setExpandURL(expandURL_);
            content.setHasEffect(hasEffect_);
            content.setKey(key_);
            
            return content;
        }
        
        /**
         * Unlike the dialog loader, frame times here are running totals: delays 100 and 200 become
         * positions 100 and 300.
         */
        protected SpotContent _readStreamAsGifAnim(InputStream stream) {
        	GifDecoder decoder = new GifDecoder();
        	int decoderStatus = decoder.read(stream);
        	if (decoderStatus != 0) { 
        		return null;
        	}
        	
        	SpotContent content = new SpotContent();
        	
        	int currentPos = 0;
        	int frameCount = decoder.getFrameCount();
            for (int i = 0; i < frameCount; i++) {
                Bitmap bitmap = decoder.getFrame(i);
                int delay = decoder.getDelay(i);
                currentPos += delay;
                assert bitmap != null : "Cannot create bitmap";
                content.addImage(bitmap, currentPos);
            }
            
            content.setLoopCount(decoder.getLoopCount());
            
            content.setTitle(title_);
            content.setExpandAltText(alt_);
            content.setExpandURL(expandURL_);
            content.setHasEffect(hasEffect_);
            content.setKey(key_);
            
            return content;
        }
    }
    
    
    /**
     * Fetches the banner list for the given indices as XML and turns each content entry into a
     * SpotContentStub whose image load is already started.
     */
    private static class BannerListLoader extends HttpAgent<SpotContentStub[]> {
        private final int[] _indices;
        private String _mediaCode;
        private SpotLoader _parent;
        
        protected BannerListLoader(int[] indices,String mediacode) {
            assert indices != null : "indices is not set";
            assert indices.length > 0 : "indices is empty";
            _indices = indices;
            _mediaCode = mediacode;
        }
        
        @Override
        public String getURLString() {
            
            // Sized for about six characters per index; indices {3, 53} add "&idx=3&idx=53".
            StringBuilder builder = new StringBuilder(_indices.length*6);
            for (int i = 0; i < _indices.length; i++) {
                builder.append("&idx="+_indices[i]);
            }
            return baseURL() + _mediaCode + "/mbget.cgi?size=114x114&ucd="+_sessionKey+builder.toString();
        }
        
		/**
		 * Each user attribute is sent as "key=value" Base64-encoded without line breaks, the
		 * pieces joined with commas in one header. A null or empty map adds no header.
		 */
		@Override
        protected HttpGet makeHttpGet() {
			HttpGet requestget = super.makeHttpGet();
			HashMap<String,String> userAttributes = _parent.getUserAttributes();
			if (userAttributes != null) {
				Object[] keys = userAttributes.keySet().toArray();
				if (keys.length > 0) {
					boolean isFirst = true;
					StringBuilder sb = new StringBuilder();
					for (Object key : keys) {
						String rawText = key+"="+userAttributes.get(key);
						if (isFirst) {
							isFirst = false;
						}else{
							sb.append(",");
						}
						// getBytes uses the platform's default charset.
						sb.append(Base64.encodeToString(rawText.getBytes(), Base64.NO_WRAP));
					}
					requestget.addHeader("X-Mrd-User-Attributes", new String(sb));
				}

			}
			return requestget;
		}
        
        /**
         * The array has one place per requested index; a parse error is printed and the stubs read
         * so far are kept. The array is then cut to the number actually filled.
         */
        @Override
        protected SpotContentStub[] readStream(InputStream stream){
            XmlPullParser parser = Xml.newPullParser();
            SpotContentStub[] stubs = new SpotContentStub[_indices.length];
            int nStubs = 0;
            
            try {
                parser.setInput(stream, "UTF-8");
                
                // parse XML to get spot banner resource URL
                nStubs = parseXMLIntoStubs(parser, stubs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if (stubs.length > nStubs) {
                SpotContentStub[] stubs_cp = new SpotContentStub[nStubs];
                System.arraycopy(stubs, 0, stubs_cp, 0, nStubs);
                stubs = stubs_cp;
            }
            
            return stubs;
        }
        
        /**
         * Walks the XML while keeping a stack of open tag names. A content tag opens a stub from
         * its idx and key attributes, and the nested imgbase, effect, path and text tags fill it
         * in. When content closes, the stub is stored and its image request started; returns how
         * many were stored.
         */
        private int parseXMLIntoStubs(XmlPullParser parser,
                SpotContentStub[] stubs) throws XmlPullParserException,
                IOException {

            int eventType = -1;
            String imgbase = null;
            SpotContentStub stub = null;
            int nStubs = 0;
            String[] tags = new String[8];
            int depth = -1;
            String attr = null;
            String name, value;
            String tmpPath = "";
            
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT){
            	if (Config.LOG_LEVEL_ > 2) {
            		Log.v("mrd", "xml eventType:"+eventType);
            	}
                switch(eventType){
                case XmlPullParser.START_TAG:
                    depth++;
                    // The stack starts at eight levels and doubles when needed, for example from 8
                    // to 16 at the ninth nested tag.
                    if (depth >= tags.length) {
                        String[] grown = new String[tags.length * 2];
                        System.arraycopy(tags, 0, grown, 0, tags.length);
                        tags = grown;
                    }
                    tags[depth] = parser.getName();
                    
                    if(tags[depth].equals("content")){
                    	// While a stub is open, a nested content tag does not replace it.
                    	if (stub == null) {
                    		stub = new SpotContentStub();
                    		attr = getAttrInParserForName(parser,"idx");
                    		// A missing or non-numeric idx throws here, and readStream catches it
                    		// and keeps the stubs already stored.
                    		stub.idx_ = Integer.parseInt(attr);
                    		attr = getAttrInParserForName(parser,"key");
                    		stub.key_ = attr;
                    		
                            if (Config.LOG_LEVEL_ > 0) {
                                Log.v("mrd", " new content key:"+attr+",idx:"+stub.idx_);
                            }
                    	}
                    }else if(tags[depth].equals("imgbase")){
                    	attr = getAttrInParserForName(parser,"href");
                    	imgbase = attr;
                    }else if(tags[depth].equals("effect")){
                    	attr = getAttrInParserForName(parser,"class");
                    	// The effect flag is set only when the class is paper_rollup and the
                    	// effect is for the spot.
                    	if(attr.equals("paper_rollup")){
                    		attr = getAttrInParserForName(parser,"for");
                    		if(attr.equals("spot"))
                    			stub.hasEffect_ = true;
                    	}
                    }else if(tags[depth].equals("path")) {
                    	tmpPath = "";
                    	name = getAttrInParserForName(parser,"name");
                    	// The value is read from the event right after the tag, which is taken to
                    	// be its text.
                    	parser.next();
                    	value = parser.getText();
                    	// relative path: prepend the image base
                    	if((value.indexOf("http://") != 0) && (value.indexOf("https://") != 0)) {
                    		tmpPath = imgbase;
                    	}
                    	// r300x250 sets the dialog image URL and imgSmall the spot image; other
                    	// names are ignored.
                    	if(name.equals("r300x250"))
                    		stub.expandURL_ = tmpPath + value;
                    	else if(name.equals("imgSmall"))
                    		stub.spotURL_ = tmpPath + value;
                    }else if(tags[depth].equals("text")) {
                    	name = getAttrInParserForName(parser,"name");
                    	parser.next();
                    	value = parser.getText();
                    	if(name.equals("title"))
                    		stub.title_ = value;
                    	else if(name.equals("alt"))
                    		stub.alt_ = value;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if(tags[depth].equals("content") && stub != null) {
                    	// Entries beyond the number of requested indices are dropped, though their
                    	// stub is still discarded.
                    	if (nStubs < stubs.length) {
                    		stubs[nStubs++] = stub;
                    		stub.startSending();
                    	}
                        stub = null;
                    }

                    tags[depth] = null;
                    depth--;
                    break;
                default:break;
                }
                eventType = parser.next();
            }
            return nStubs;
        }
        
        /**
         * Linear search over the current tag's attributes; null when the name is absent.
         */
        private static String getAttrInParserForName(XmlPullParser parser,
                String name) {
            int c = parser.getAttributeCount();
            for (int i = 0; i < c; i++) {
                if (name.equals(parser.getAttributeName(i))) {
                    return parser.getAttributeValue(i);
                }
            }
            return null;
        }
    }
    
    /**
     * The query depends on the tracking state: the advertising ID when tracking is allowed, na=lat
     * when it is limited, and na=retryfailed when the lookup never succeeded. When Play Services
     * are unavailable it sends their error code, or previousFroyo when no code was recorded.
     */
    private static class SessKeyLoader extends HttpAgent<String> {
        
        @Override
        public String getURLString() {

        	Integer playServicesResult = AdvertisingIdLoader.getPlayServicesUnavailableCause();
        	if (AdvertisingIdLoader.playServicesEnabled()) {
        		if (_shouldLimitAdTracking == null) {
        			return baseURL() + "getsess/g?na=retryfailed";
        		}
	        	if (!_shouldLimitAdTracking)
        			return baseURL() + "getsess/g?idfa=" + _advertisingId;
        		else 
        			return baseURL() + "getsess/g?na=lat";
        	}else if (playServicesResult != null) {
        		return baseURL() + "getsess/g?na=gmserror" + playServicesResult;
        	}else{
        		return baseURL() + "getsess/g?na=previousFroyo";
        	}
        }
        
        @Override
        protected String readStream(InputStream stream){
        	String sessKey = null;
        	byte[] buf = new byte[200];
        	
        	try {
        		try {
        			int len = stream.read(buf);
        			if (len > 0) {
        				sessKey = new String(buf,0,len);
        			}
        		}catch(IOException e){
        			e.printStackTrace();
        		}
        	}finally{
        		 try {stream.close();} catch (IOException e) {}
        	}
        	return sessKey;
        }
    }
    
    
    /**
     * Serves as the lock object and holds at most one parked dialog step.
     */
    private static class DialogClickPendingProcessHolder {
    	private Runnable _pendingProcess;
    }
   
    /**
     * Opens URLs through the application context, which is why the Intent needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    protected static class URLOpenerImpl implements URLOpener {

        private final SpotLoader _loader;
        
        protected URLOpenerImpl(SpotLoader loader) {
            _loader = loader;
        }
        
        @Override
        public void openURL(String urlString) {
        try {
    		// Flags 0 parse the string as a plain URI; a malformed one is logged and nothing
    		// opens.
    		Intent intent = Intent.parseUri(urlString, 0);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		this._loader._appContext.startActivity(intent);
    	}catch(URISyntaxException e){
    		Log.i("mrd","Could not opwn url:" + e.getMessage());
    	}
        }
    }

    /**
     * Frees the slots of every spot still registered when this loader is collected; putSpot relies
     * on this when it runs a collection to reclaim slots.
     */
    @Override
    protected void finalize() throws Throwable {

        // Release banner spaces.
        for (_HandlerWithIndex handlerWithIndex : _handlersMap.values()) {
        	_releaseIndex(handlerWithIndex.getIndex());
        }
        super.finalize();
    }
    
}
