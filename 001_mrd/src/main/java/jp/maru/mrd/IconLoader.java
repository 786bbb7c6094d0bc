/*
 * Periodically fetches a list of content entries for the registered handlers over HTTP, downloads
 * each entry's image and delivers it to the matching handler, and turns a touch on a handler into
 * a click request whose redirect target is opened. All instances share one daemon scheduler
 * thread, which runs refresh_main once a second after startLoading. The first stage obtains the
 * advertising ID through Google Play services and then a session key, both held in static fields.
 * Later stages request the list every refresh interval while the screen is on and unlocked; images
 * then come back through contentLoaded on separate scheduler tasks. Each handler owns a slot from
 * a static pool of 50 and alternates between slot and slot+50, so list requests use the next phase
 * and clicks use the current one. Futures are kept in _activeTasks so stopLoading can cancel them.
 */
package jp.maru.mrd;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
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
 * Loads content from iconburst and pass it to Handlers with periodically.
 * 
 * And, receives "click" from handler, open click URL with absolute redirection. Count up click for the content.
 * 
 *
 */
public class IconLoader<T> {
 /**
  * Sets REFRESH_INTERVAL_MIN= 10
  */
  public static final int REFRESH_INTERVAL_MIN = 10;
 /**
  * Sets REFRESH_INTERVAL_MAX = 3600
  */
  public static final int REFRESH_INTERVAL_MAX = 3600;
  
  public static final String VERSION_2 = "2.0.0";

  /**
   * Validated by isValidMediaCode and used as a path segment in the list, click and jump URLs.
   */
  private final String _mediaCode;
  
  /**
   * Seconds between list requests; refresh_main also uses it as the upper bound of every retry
   * backoff.
   */
  private int _refreshInterval = 30; // 30秒
  /**
   * Epoch millis of the last list request; 0 makes the next tick load at once.
   */
  private long _lastRefreshed = 0;
  /**
   * Volatile because it is read by processTouch and written under the lock by start and stop on
   * other threads.
   */
  private volatile boolean _isStarted = false;
  /**
   * Parallel to _handlerKeys: position i of both lists belongs to the same registration, so every
   * add and remove touches both at the same position.
   */
  private List<_HandlerWithIndex<T>> _handlers;
  private List<T> _handlerKeys;
  /**
   * Shared by all loaders; only assigned once a non-null key arrives, and nothing here clears it,
   * so later instances skip the session stage.
   */
  private static String _sessionKey;
  /**
   * Static: null until a limit-ad-tracking value has been read once; refresh_main keeps retrying
   * the ID stage while it stays null.
   */
  private static Boolean _shouldLimitAdTracking = null;
  private static String _advertisingId = null;
  /**
   * Backoff state for the session key request: earliest next attempt in millis and failures so
   * far.
   */
  private long _nextRetryLoadSessionKey = 0;
  private int _numRetryLoadSessionKey = 0;
  /**
   * Same backoff state for the advertising ID lookup, which stops being attempted after five
   * failures.
   */
  private long _nextRetryLoadPlayServices = 0;
  private int _numRetryLoadPlayServices = 0;
  /**
   * One thread for all loaders, so ticks, image deliveries and clicks run strictly one after
   * another.
   */
  private static ScheduledExecutorService _sharedScheduler;
  static {
    // Daemon threads so the scheduler never keeps the process alive on its own.
    ThreadFactory tf = new ThreadFactory(){
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
      }};
    _sharedScheduler = Executors.newScheduledThreadPool(1, tf);
  }
  
  /**
   * Slots run from 0 to 49, giving 50 handlers across all loaders; the shifted phase uses 50 to
   * 99.
   */
  private static final int _MAX_INDEX = 49;
  
  /**
   * Static slot table shared by every loader; true marks a slot in use.
   */
  private static final boolean[] _sharedIndexSpaces = new boolean[_MAX_INDEX+1];
  
  /**
   * First-fit search under the class lock; returns -1 when all 50 slots are taken.
   */
  private static synchronized int _findAndHoldFreeIndex(){
    for(int i=0; i<=_MAX_INDEX;i++){
      if(!_sharedIndexSpaces[i]){
        _sharedIndexSpaces[i] = true;
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Frees a slot so a later registration can reuse it.
   */
  private static synchronized void _releaseIndex(int index){
    _sharedIndexSpaces[index] = false;
  }
  
  /**
   * Identity-keyed and synchronized: keys are Runnable or ClickAgent instances compared by
   * reference, and entries are added and removed from the caller and scheduler threads.
   */
  private Map<Object, Future<?>> _activeTasks; 
  
  /**
   * Time of the last accepted touch, used to drop a second touch within one second.
   */
  private long _lastTouched = 0;
  
  private final Context _appContext;
  private final Handler _appHandler;
  private final PowerManager _powerManager;
  private final KeyguardManager _keyguardManager;

  /**
   * Default opener launches an Intent built from the URL; replaceable with setURLOpener.
   */
  private URLOpener _urlOpener = new URLOpenerImpl<T>(this);
  /**
   * Future of the click in flight; cleared by the click callbacks, read by hasActiveTouchProcess.
   */
  private Future<?> _pendingClickResult = null;
 
  private HashMap<String, String> _userAttributes;
  
  /**
   * Checks the given mediaCode is valid or not.
   * @param mediaCode 
   * @return boolean
   */
  public static boolean isValidMediaCode(String mediaCode){
    if(mediaCode == null){
      return false;
    }
    if(mediaCode.length() < 2){
      return false;
    }
    if(mediaCode.length() > 63){
      return false;
    }
    if(!mediaCode.matches("^[a-zA-Z0-9_\\-\\.]+$")) { 
      return false;
    }
    return true;
  }
  
  /**
   * Fetches the advertising ID and limit-ad-tracking flag; run on its own thread by refresh_main.
   * Both result fields stay null when the lookup fails.
   */
  private static class AdvertisingIdLoader implements Runnable {
    private String _advertisingId = null;
    private Boolean _isLAT = null;
    private Context _context;
    /**
     * Static cache of availability and of the status code it came from, filled once by
     * initPlayServicesEnabled.
     */
    private static Boolean _playServicesEnabled = null;
    private static Integer _playServicesUnavailableCause = null;
    
    /**
     * Unboxes the cached value, so it needs initPlayServicesEnabled to have run first.
     */
    private static boolean playServicesEnabled(){
      return _playServicesEnabled;
    }
    /**
     * Computes availability once and caches it. At API level 8 or lower it returns false without
     * asking Play services. An IllegalStateException, such as one caused by a missing manifest
     * meta-data tag, is treated as enabled, so refresh_main still attempts the ID lookup and its
     * retry logic.
     */
    private static boolean initPlayServicesEnabled(Context ctxt){
      if(_playServicesEnabled != null){
        return _playServicesEnabled;
      }
      if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO){ // FROYO(=8)以下ではGooglePlayServicesを使わない
          _playServicesEnabled = false;
          return _playServicesEnabled;
      }
      
      try {
        // The status code is stored even on success, so SessKeyLoader can report it when services
        // are unavailable.
        _playServicesUnavailableCause= GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctxt);
        if(_playServicesUnavailableCause== ConnectionResult.SUCCESS){
          _playServicesEnabled = true;
        }else{
          _playServicesEnabled = false;
        }
        if(Config.LOG_LEVEL_ > 0){
          Log.v("mrd","GooglePlayServices library versiojn=7095000");
        }
        if(Config.LOG_LEVEL_ > 0){
          Log.v("mrd","isGooglePlayServicesAvailable ="+_playServicesEnabled);
        }
      } catch (IllegalStateException e) {
        Log.e("mrd","*** Could not get AdvertisingIdClient$Info. Don`t you forget adding meta-data tag com.google.android.gms.version in AndroidManifext.xml ?");
        _playServicesEnabled = true;
        return true;
      }
      return _playServicesEnabled;
    }

    /**
     * GooglePlayServicesUtil.isGooglePlayServicesAvailableの戻り値を返す。
     * 未取得の場合はnull
     * @return 利用不可の原因コード
     */
    protected static Integer getPlayServicesUnavailableCause(){
      return _playServicesUnavailableCause;
    }
    
    private AdvertisingIdLoader(Context ctxt){
      _context = ctxt;
    }
    @Override
    public void run() {
      try {
        AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
        _isLAT = advertisingIdInfo.isLimitAdTrackingEnabled();
        _advertisingId = advertisingIdInfo.getId();
      } catch (IOException e) {
        if(Config.LOG_LEVEL_ > 0){
          e.printStackTrace();
        }
      } catch (IllegalStateException e) {
        Log.e("mrd","*** Could not get AdvertisingIdClient$Info. Don`t you forget adding meta-data tag com.google.android.gms.version in AndroidManifext.xml ?");
        throw new IllegalStateException(e);
      } catch (GooglePlayServicesNotAvailableException e) {
      } catch (GooglePlayServicesRepairableException e) {
      }
    }
    /**
     * LATがtrueの場合はユーザーの明確な指定があってIDCollectionをoptoutしている場合。
     * 広告識別目的にこのIDは使ってはなりません。<br></br>
     * LATがfalseの場合はユーザーの指定が無くIDCollectionをoptinしている場合。
     * @return　LAT情報。AdvertisingIdの取得に失敗している場合はnull
     */
    protected Boolean shouldLimitAdTracking(){
      return _isLAT;
    }
    /**
     * アドバタイジングID。
     * @return 広告ID。取得に失敗している場合はnull
     */
    protected String getAdvertisingId(){
      return _advertisingId;
    }
  }
  
  /**
   * A handler with its fixed pool slot and a phase flag. Content is requested under one phase
   * number while the other phase's number refers to what the handler currently shows.
   */
  private static class _HandlerWithIndex<U> {
    private final int _index;
    private boolean _isIndexShifted;
    final IconHandler<U> handler;
    public _HandlerWithIndex(IconHandler<U> aHandler, int anIndex) {
      _index = anIndex;
      handler = aHandler;
    }
    public int getIndex(){
      return _index;
    }
    /**
     * Called by contentLoaded after a delivery, so the index just loaded becomes the current one
     * used for clicks.
     */
    public void switchPhase(){
      _isIndexShifted = !_isIndexShifted;
    }
    /**
     * With slot 3 unshifted, the current index is 3 and the next is 53; after switchPhase, the
     * current is 53 and the next is 3.
     */
    public int getIndexCurrentPhase(){
      return (_isIndexShifted ? (_index + _MAX_INDEX + 1) : _index);
    }
    public int getIndexNextPhase(){
      return (_isIndexShifted ? _index : (_index + _MAX_INDEX + 1));
    }
  }
  /**
   * Frees the slots of handlers still registered when the loader is collected; putIconHandler
   * relies on this when it forces a GC.
   */
  @Override
  protected void finalize() throws Throwable {
    for(_HandlerWithIndex<T> handlerWithIndex : _handlers){
      _releaseIndex(handlerWithIndex.getIndex());
    }
    super.finalize();
  }
  
  /**
   * Must run on a thread with a Looper, because new Handler() binds to it and all UI-side
   * callbacks (URL opening, end actions) are posted there. Only the application context is kept.
   * The app's package info goes to HttpAgent, and a missing package is ignored.
   */
  public IconLoader(String mediaCode, Context context)
  {
    if(!isValidMediaCode(mediaCode)){
      throw new IllegalArgumentException("Incorrect mediaCode was given"+mediaCode);
    }
    if(context == null){
      throw new IllegalArgumentException("Null appContext was given");
    }
    this._mediaCode = mediaCode;
    this._appHandler = new Handler();
    this._appContext = context.getApplicationContext();
    this._powerManager = (PowerManager)this._appContext.getSystemService(Context.POWER_SERVICE);
    this._keyguardManager = (KeyguardManager)this._appContext.getSystemService(Context.KEYGUARD_SERVICE);
    try {
      PackageManager pm = _appContext.getPackageManager();
      HttpAgent.registerPackageInfo(pm.getPackageInfo(_appContext.getPackageName(), 0));
    } catch (PackageManager.NameNotFoundException e) {
      // do nothing
    }

    _handlerKeys = new ArrayList<T>(5);
    _handlers = new ArrayList<_HandlerWithIndex<T>>(5);
    
    // Identity semantics give each Runnable instance its own entry even if its equals were
    // overridden.
    IdentityHashMap<Object, Future<?>> map = new IdentityHashMap<Object, Future<?>>();
    _activeTasks =  Collections.synchronizedMap(map);
  }

  /**
   * Returns the URL of the optout information page.
   * @return optout infomation url
   */
  public static String optoutInformationUrl(){
    return "http://public.vendor.example/optout/";
  }
  
  /**
   * Append handler. The appended handler is treated as the handler for the same content block while existing.<br/>
   * id need to be a class which override equals(Object obj) and hashCode()
   * @param id user defined key for the handler. 
   * @param handler
   */
  public synchronized boolean putIconHandler(final T id, final IconHandler<T> handler){
    int keyPos = _handlerKeys.indexOf(id);
    if(keyPos >= 0){
      return false; // 既に登録済み
    }else{
      int index = _findAndHoldFreeIndex();
      if(index < 0){
        System.gc();
        index = _findAndHoldFreeIndex(); // Retry once again
        if(index < 0){
          throw new RuntimeException("IconLoader(s) have too many handler. please remove at first.");
        }
      }
      final _HandlerWithIndex<T> handlex = new _HandlerWithIndex<T>(handler, index);
      _handlers.add(handlex);
      _handlerKeys.add(id);
      
      if(_handlers.size() == 1){
        refresh(); // 最初のハンドラならすぐに読み込む
      }
      return true;
    }
  }

  /**
   * Remove the handler which has id.
   * 
   * @param id 
   * @return  removed handler. null if there is not corresponding handler.
   * @see putIconHandler
   */
  public synchronized IconHandler<T> removeIconHandler(T id){
    int keyPos = _handlerKeys.indexOf(id);
    if(keyPos >= 0){
      _handlerKeys.remove(keyPos);
      _HandlerWithIndex<T> removed = _handlers.remove(keyPos);
      _releaseIndex(removed.getIndex());
      return removed.handler;
    }else{
      return null;
    }
  }
  
  /**
   * Sets the refresh interval of banner image.
   * Min : 10(ten seconds)
   * Max : 3600(one hour)
   * @see REFRESH_INTERVAL_MIN
   * @see REFRESH_INTERVAL_MAX
   * @param interval Interval [sec]
   */
  public void setRefreshInterval(int interval){
    if(interval < REFRESH_INTERVAL_MIN || interval > REFRESH_INTERVAL_MAX){
      throw new IllegalArgumentException("Refresh interval must be in range (REFRESH_INTERVAL_MIN to MAX)");
    }
    this._refreshInterval = interval;
  }

  /**
   * Set user attributes to be sent with the content list request.<br/>
   * Each entry is sent as Base64 of "key=value" in the X-Mrd-User-Attributes header.
   * @param userAttributes attributes to send. null clears them.
   */
  public void setUserAttributes(HashMap<String, String> userAttributes){
    if(userAttributes == null){
      _userAttributes = null;
      return;
    }
    _userAttributes = new HashMap<String, String>(userAttributes);
  }
  
  public HashMap<String, String> getUserAttributes(){
    return _userAttributes;
  }
  
  /**
   * @see IconLoader#processTouch(Object, Runnable)
   * 
   * @param id
   */
  public synchronized void processTouch(final T id){
    processTouch(id, null);
  }

  /**
   * Processes a touch on the content block: requests the click URL and opens it.
   * 
   * @param id identity of the target content block
   * @param onNetworkProcessEnd run when the network process has ended
   */
  public synchronized void processTouch(final T id, final Runnable onNetworkProcessEnd){
    long timestampNow = System.currentTimeMillis();
    if(!_isStarted || _lastTouched+1000 > timestampNow){ // 1秒以内の二重タッチは受け付けない
      if(onNetworkProcessEnd != null){
        onNetworkProcessEnd.run();
      }
      return;
    }
    _lastTouched = timestampNow;
    
    int keyPos = _handlerKeys.indexOf(id);
    ClickAgent<T> clickent = null;
    if(keyPos >= 0){
      final _HandlerWithIndex<T> handlex = _handlers.get(keyPos);
        clickent = new ClickAgent<T>();
        clickent._parent = this;
        clickent._index = handlex.getIndexCurrentPhase();
        clickent._onEndAction = onNetworkProcessEnd;
    }else{
      throw new IllegalArgumentException("Handler for the given id is not set. id="+id);
    }
    
    final ClickAgent<T> currentCa = clickent;
    // run is synchronized on the wrapper and submission happens inside synchronized(command), so
    // the task cannot start before its future is in _activeTasks. That keeps ClickAgent's
    // subtaskStarted removal after the put.
    Runnable command = new Runnable(){
      @Override
      synchronized public void run() {
        currentCa.run();
      }};
    synchronized(command){
      Future<?> f = _sharedScheduler.submit(command);
      _activeTasks.put(currentCa, f);
      _pendingClickResult = f;
    }
  }
  
  /**
   * True only while the submitted click future is neither done nor cancelled and no click callback
   * has cleared it.
   */
  public boolean hasActiveTouchProcess(){
    if(_pendingClickResult == null){
      return false;
    }
    if(_pendingClickResult.isCancelled()){
      return false;
    }
    if(_pendingClickResult.isDone()){
      return false;
    }
    return true;
  }
  
  public void setURLOpener(URLOpener opener){
    if(opener == null){
      throw new IllegalArgumentException("Opener cannot be null");
    }
    _urlOpener = opener;
  }

  public URLOpener getURLOpener(){
    return _urlOpener;
  }
  

  /**
   * Starts loading contents.<br/>
   * Loads contents periodically with the interval specified. Default interval is 30 seconds.
   * It may fetch a content more once while the interval. If you want to update contents immediately,
   * call refresh() method after startLoading().
   * @see refresh
   * @see setRefreshInterval
   * @see REFRESH_INTERVAL_MAX
   * @see REFRESH_INTERVAL_MIN
   * 
   */
  public synchronized boolean startLoading(){
    if(_isStarted){
      Log.v("mrd", "Already loading is started.");
      return false; // 既に起動済み
    }
    _isStarted = true;
    
    Runnable command = new Runnable(){
      @Override
      public void run() {
        refresh_main();
      }};

    ScheduledFuture<?> f = _sharedScheduler.scheduleWithFixedDelay(command, 100, 1000, TimeUnit.MILLISECONDS);
    _activeTasks.put(command, f);
    return true;
  }

  /**
   * Cancels every tracked future with interruption, copying the keys first because callbacks
   * remove entries concurrently. It then resets timestamps so a restart loads at once, and tells
   * each handler to clear its content. The static session key is kept.
   */
  public synchronized boolean stopLoading(){
    if(!_isStarted){
      Log.v("mrd", "Loading is stopped.");
      return false; // 既に停止済み
    }
    
    for(Object key : _activeTasks.keySet().toArray()){// copy keys to avoid ConcurrentModificationException
      Future<?> task = _activeTasks.remove(key);
      if(task != null){
        task.cancel(true);
      }
    }

    _isStarted = false;
    _lastRefreshed = 0;
    _lastTouched = 0;
    
    clearContentAll(false);
    return true;
  }
  
  /**
   * Refresh banners immediately.
   */
  public synchronized void refresh(){
    if(!_isStarted){
      return;
    }
    _lastRefreshed = 0;
  }

  /**
   * Open OptoutInformationPage as return value of optoutInfomationUrl
   * The page is opened on the app handler's thread.
   */
  protected synchronized void openOptoutInfoPage(){
    if(hasActiveTouchProcess()){
      return;
    }
    final String optoutURL = optoutInformationUrl();
    _appHandler.post(new Runnable(){

      @Override
      public void run() {
        if(Config.LOG_LEVEL_ > 0){
          Log.v("mrd","now open url: "+optoutURL);
        }
        try {
          _urlOpener.openURL(optoutURL);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }});
  }
  
  private void refresh_main(){
        if(Config.LOG_LEVEL_ > 2){
          Log.v("mrd", "refresh_main: " + IconLoader.this);
        }
        // The session stage runs only until the static key is set, and any return below skips the
        // content stage for this tick.
        if(_sessionKey == null){
          // The ID lookup is attempted while no tracking flag is known and fewer than five
          // attempts have failed (counter 0 to 4); after that, the session key is requested
          // without an ID.
          if(_shouldLimitAdTracking == null && _numRetryLoadPlayServices <= 4){ // 最低でも一度広告IDを取得し終わるか、5回読み込みに失敗すると次へ進む
            if(AdvertisingIdLoader.initPlayServicesEnabled(_appContext)){
              long now = System.currentTimeMillis();
              if(_nextRetryLoadPlayServices > now){
                if(Config.LOG_LEVEL_ > 0){
                  Log.v("mrd", "skipped:(_nextRetryLoadPlayServices:"+_nextRetryLoadPlayServices);
                }
                return; // リトライ時間内ならスキップ
              }

              AdvertisingIdLoader loadIdfa = new AdvertisingIdLoader(_appContext);
              // Maybe this thread will be freezed and there will be no AdvertisingId.
              Thread adIdThread = new Thread(loadIdfa);
              adIdThread.start();
              try {
                adIdThread.join(10000);
              } catch (InterruptedException e) {
                adIdThread.interrupt();
                // Backoff is 1 s shifted left by the failure count, capped at the refresh
                // interval: counts 0 to 4 give 1, 2, 4, 8 and 16 s, and with a 10 s interval the
                // last becomes 10 s.
                long interval = (1 << _numRetryLoadPlayServices) * 1000L;
                if(interval > _refreshInterval * 1000L){
                  interval = _refreshInterval * 1000L;
                }
                _nextRetryLoadPlayServices = now + interval;
                _numRetryLoadPlayServices++;
                return;
              }
              if(adIdThread.isAlive()){
                adIdThread.interrupt();
              }
              Boolean isLAT = loadIdfa.shouldLimitAdTracking();
              if(isLAT == null){
                long interval = (1 << _numRetryLoadPlayServices) * 1000L;
                if(interval > _refreshInterval * 1000L){
                  interval = _refreshInterval * 1000L;
                }
                _nextRetryLoadPlayServices = now + interval;
                _numRetryLoadPlayServices++;
                return;
              }
              // Stored statically so SessKeyLoader can build its URL from them.
              _shouldLimitAdTracking = isLAT;
              _advertisingId = loadIdfa.getAdvertisingId();
            }
          }

          // Same backoff for the session key. From the fifth failed attempt on (counter above 3),
          // every failure also makes all handlers report a load failure.
          long now = System.currentTimeMillis();
          if(_nextRetryLoadSessionKey > now){
            if(Config.LOG_LEVEL_ > 0){
              Log.v("mrd", "skipped:(_nextRetryLoadSessionKey:"+_nextRetryLoadSessionKey);
            }
            return; // リトライ時間内ならスキップ
          }

          SessKeyLoader loadSessKey = new SessKeyLoader();
          if(Config.LOG_LEVEL_ > 0){
            Log.v("mrd", "start loading session key");
          }
          loadSessKey.startSending();
          String sessionKey = loadSessKey.getResult();
          // A null result from the loader is treated as a failed request.
          if(sessionKey == null){ // error                  
            long interval = (1 << _numRetryLoadSessionKey) * 1000L; // 基本はexponential backoff
            if(interval > _refreshInterval * 1000L){
              interval = _refreshInterval * 1000L;
            }
            _nextRetryLoadSessionKey = now + interval;
            if(_numRetryLoadSessionKey > 3){ // 取得失敗
              IconLoader.this.failedToLoadAll();
            }
            _numRetryLoadSessionKey++;
            return;
          }
          
          // 全て正常に取得できた場合にだけ、非nullのセッションキーを持つようになる
          _sessionKey = sessionKey;
        }

        // At most 3600 × 1000 = 3,600,000, which fits in an int. For example, with a 30 s interval
        // and a last load at t, ticks skip until t + 30000.
        long now = System.currentTimeMillis();
        if(_lastRefreshed + _refreshInterval * 1000 > now){
          if(Config.LOG_LEVEL_ > 0) Log.v("mrd", "skipped:(lastRefreshed:"+_lastRefreshed+", interval:"+_refreshInterval+"000, now:"+now);
          return; // リフレッシュ時間になっていない
        }else if(!_isAppScreenOpen()){
          if(Config.LOG_LEVEL_ > 0) Log.v("mrd", "skipped. Screen is locked");
          return; // 画面が消えているかロックされている
        }
        
        // Set before the request, so a failed load also waits a full interval before the next
        // attempt.
        _lastRefreshed = now;
        
        if(Config.LOG_LEVEL_ > 0) Log.v("mrd", "sess key:"+_sessionKey);
        
        // Next-phase indices, so the content shown now stays addressable by clicks until the new
        // content arrives.
        final int[] indices = getHandlerIndices();

        if(indices == null || indices.length == 0){
          if(Config.LOG_LEVEL_ > 0) Log.v("mrd", "skipped. empty handlerIndices");
          return; // ハンドラが登録されていない
        }
        
        try{
          if(Config.LOG_LEVEL_ > 0) Log.v("mrd", "indices:"+Arrays.toString(indices));
          // Parsing the list creates one stub per content element and starts its image download
          // during parsing.
          BannerListLoader<T> bnListLoader=  new BannerListLoader<T>(indices, _mediaCode);
          bnListLoader._parent = IconLoader.this;
          
          bnListLoader.startSending();
          if(Config.LOG_LEVEL_ > 0) Log.v("mrd", "send started: loader="+this);
          
          final IconContentStub[] stubs = bnListLoader.getResult();
          if(Config.LOG_LEVEL_ > 0) Log.v("mrd", "stubs:"+Arrays.toString(stubs));

          if(stubs != null){
            for (int i = 0; i < stubs.length; i++) {
              if(stubs[i] != null){
                final IconContentStub currentStub = stubs[i];
                // One task per stub waits for its image. Because the scheduler has one thread,
                // these tasks run after this tick returns; each removes its own future and then
                // delivers through contentLoaded.
                final Runnable command = new Runnable(){
                  @Override
                  public void run() {
                    IconContent ctnt = currentStub.getResult();
                    subtaskStarted(this);
                    IconLoader.this.contentLoaded(currentStub.idx_, ctnt);
                  }};
                Future<?> f = _sharedScheduler.submit(command);
                _activeTasks.put(command, f);
              }
            }
          }
        }catch (Exception e) {
          if(Config.LOG_LEVEL_ > 0){
            Log.w("mrd", "Exception:" + e);
            e.printStackTrace();
          }
          IconLoader.this.failedToLoadAll();
        }
  }
  
  /**
   * Loads only while the screen is on and the keyguard is not restricting input.
   */
  private boolean _isAppScreenOpen(){
    if(!_powerManager.isScreenOn()){
      return false;
    }
    if(_keyguardManager.inKeyguardRestrictedInputMode()){
      return false;
    }
    return true;
  }
  
  /**
   * Gets array of indices from list of handlers
   *
   */
  protected synchronized  int[] getHandlerIndices(){
    int[] indexes = new int[_handlers.size()];
    int i = 0;
    for(_HandlerWithIndex<T> handlerWithIndex : _handlers){
      indexes[i++] = handlerWithIndex.getIndexNextPhase();
    }
    return indexes;
  }

  /**
   * Set content loaded from network as current content.
   *
   * @param idx
   * @param content loaded content, or null on failure
   */
  protected void contentLoaded(final int idx, IconContent content) {
    T id = null;
    IconHandler<T> handler = null;
    
    if(Config.LOG_LEVEL_ > 0){
      Log.i("mrd", "Content loaded for idx:"+idx+", content:"+content);
    }
    synchronized(this){
      for(int i = 0, c = _handlers.size(); i < c; i++){
        _HandlerWithIndex<T> handlex = _handlers.get(i);
        if(handlex.getIndexNextPhase() == idx){
          id = _handlerKeys.get(i);
          handler = handlex.handler;
          handlex.switchPhase();
          break;
        }
      }
    }
    if(handler != null){
      try{
        if(content != null){
          handler.iconLoaderDidReceiveContent(this, id, content);
        }else{
          handler.iconLoaderDidFailToLoad(this, id);
        }
      }catch(Exception e){
        Log.w("mrd", "Exception occured during process handler:"+id);
        Log.w("mrd", ""+e);
        Log.w("mrd", ""+Arrays.toString(e.getStackTrace()));
      }
    }
  }

  /**
   * Calls this method when failed to load content from network.<br/>
   */
  protected void failedToLoadAll() {
    if(Config.LOG_LEVEL_ > 0) Log.i("mrd", "Failed to load content all");
    clearContentAll(true);
  }

  /**
   * Copies both lists under the lock and calls the handlers outside it, so a handler may register
   * or remove handlers during its callback. The isError flag picks the fail or the clear callback.
   */
  protected void clearContentAll(boolean isError) {
    List<_HandlerWithIndex<T>> handlersArr;
    List<T> idArr;
    synchronized(this){
      handlersArr = new ArrayList<_HandlerWithIndex<T>>(_handlers);
      idArr = new ArrayList<T>(_handlerKeys);
    }
    for(int i = 0, c = handlersArr.size(); i < c; i++){
      T id = idArr.get(i);
      _HandlerWithIndex<T> handlex = handlersArr.get(i);
      try{
        if(isError){
          handlex.handler.iconLoaderDidFailToLoad(this, id);
        }else{
          handlex.handler.iconLoaderClearContent(this, id);
        }
      }catch(Exception e){
        Log.w("mrd", "Exception occured during process handler:"+id);
        Log.w("mrd", ""+Arrays.toString(e.getStackTrace()));
      }
    }
  }

  /**
   * One list entry: its slot index, cache key, image URL and title. Downloaded content is kept in
   * a weak-keyed cache shared by all stubs, keyed by the entry key with a fixed suffix.
   */
  private static class IconContentStub extends HttpAgent<IconContent>{
    static final WeakHashMap<String, IconContent> _sharedContentCache = new WeakHashMap<String, IconContent>(15);
    
    int idx_;
    String key_;
    String iconURL_;
    String title_;
    IconContent cachedResult_;
    
    @Override
    public void startSending(){
      IconContent content = null;
      synchronized (_sharedContentCache) {
        content = _sharedContentCache.get(key_+"X");
      }
      if(content != null){
        cachedResult_ = content;
        return; // REQUEST を飛ばさない
      }
      if(iconURL_ == null){
        return; // 何もできない
      }
      super.startSending();
    }
    
    @Override
    public IconContent getResult(){
      if(cachedResult_ != null){
        return cachedResult_;
      }
      if(iconURL_ == null){
        return null; // 何もできない
      }else{
        IconContent result = super.getResult();
        if(result == null){
          return null;
        }
        cachedResult_ = result;
        synchronized (_sharedContentCache) {
          _sharedContentCache.put(key_+"X", cachedResult_);
        }
        return cachedResult_;
      }
    }
    
    @Override
    public String getURLString() {
      return iconURL_;
    }

    @Override
    protected IconContent readContentFromResponse(HttpResponse response)
        throws IllegalStateException, IOException, RuntimeException {
      Header[] ctHeaders = response.getHeaders("Content-Type");
      if(ctHeaders == null || ctHeaders.length == 0){
        return null;
      }
      
      String contentType = ctHeaders[0].getValue();
      InputStream stream = response.getEntity().getContent();
      IconContent iconContent = null;
      if(contentType.startsWith("image/gif")){
        iconContent = _readStreamAsGifAnim(stream);
      }else{
        iconContent = _readStreamAsBitmap(stream);
      }
      return iconContent;
    }
    
    /**
     * Decodes one bitmap in ARGB_8888 so transparent PNGs keep their alpha, buffering the stream
     * with 8 KiB when needed. The result is a single image passed with 1000, the same argument
     * where GIF frames get their cumulative delay.
     */
    protected IconContent _readStreamAsBitmap(InputStream stream){
      BitmapFactory.Options bOptions = new BitmapFactory.Options();
      bOptions.inPurgeable = true;
      bOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // 透過PNG用
      bOptions.outHeight = 114;
      bOptions.outWidth = 114;
      Rect padding = new Rect(0,0,0,0);
      if(!(stream instanceof BufferedInputStream)){
        stream = new BufferedInputStream(stream,8192);
      }
      
      Bitmap bitmap = BitmapFactory.decodeStream(stream, padding, bOptions);
      if(bitmap == null){
        return null;
      }
      IconContent iconContent = new IconContent();
      iconContent.addImage(bitmap, 1000);
      iconContent.setTitle(title_);

      return iconContent;
    }

    
    /**
     * A decoder status other than 0 gives null. Each frame is added with the running sum of
     * delays; for example, delays 100, 100 and 200 become 100, 200 and 400. The decoder's loop
     * count is copied.
     */
    protected IconContent _readStreamAsGifAnim(InputStream stream){
      GifDecoder decoder = new GifDecoder();
      int status = decoder.read(stream);
      if(status != 0){
        return null;
      }
      IconContent iconContent = new IconContent();
      
      int frameCount = decoder.getFrameCount();
      int delaySum = 0;
      for(int i=0; i< frameCount;i++){
        Bitmap bitmap = decoder.getFrame(i);
        int dly = decoder.getDelay(i);
        delaySum += dly;
        assert bitmap != null : "Cannot create bitmap";
        iconContent.addImage(bitmap, delaySum);
      }
      iconContent.setLoopCount(decoder.getLoopCount());
      iconContent.setTitle(title_);
      return iconContent;
    }

  }
  
  /**
   * Requests the content list for the given indices and parses the XML reply into stubs. Its
   * _parent is set by refresh_main for the user-attribute header.
   */
  private static class BannerListLoader<U> extends HttpAgent<IconContentStub[]>{
    private String _mediaCode;

    private IconLoader<U> _parent;
    private final int[] _indices;

    protected BannerListLoader(int[] indices, String mediaCode){
      assert indices!= null : "indices is not set";
      assert indices.length > 0 : "indices is empty";
      
      this._indices = indices;
      this._mediaCode = mediaCode;
    }

    @Override
    public String getURLString() {
      StringBuilder builder = new StringBuilder(_indices.length*6);
      for (int i = 0; i < _indices.length; i++) {
        builder
        .append("&idx=")
        .append(_indices[i]);
      }
      return new StringBuilder().append(HttpAgent.baseURL()).append(_mediaCode).append("/mbget.cgi?size=73x75&ucd=")
          .append(_sessionKey).append(builder.toString()).toString();
    }

    @Override
    protected HttpGet makeHttpGet() {
      HttpGet method = super.makeHttpGet();
      
      HashMap<String, String> userAttributes = _parent.getUserAttributes();
      if(userAttributes == null){
        return method;
      }
      Object[] keys = userAttributes.keySet().toArray();
      if(keys.length <= 0){
        return method;
      }
      
      boolean isFirst = true;
      StringBuilder sb = new StringBuilder();
      for(Object key : keys){
        String rawText = key+"="+userAttributes.get(key);
        if(isFirst){
          isFirst = false;
        }else{
          sb.append(",");
        }
        sb.append(Base64.encodeToString(rawText.getBytes(), Base64.NO_WRAP));
      }
      
      method.addHeader("X-Mrd-User-Attributes",  new String(sb));
      return method;
    }

    @Override
    protected IconContentStub[] readStream(InputStream inputStream) {
      XmlPullParser parser =  Xml.newPullParser();
      IconContentStub[] stubs = new IconContentStub[_indices.length];
      int nStubs = 0;
      try {
        parser.setInput(inputStream, "UTF-8");
        nStubs = parseXMLIntoStubs(parser, stubs);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if(stubs.length > nStubs){
        IconContentStub[] stubs_cp = new IconContentStub[nStubs];
        System.arraycopy(stubs, 0, stubs_cp, 0, nStubs);
        stubs = stubs_cp;
      }
      return stubs;
    }

    /**
     * Keeps a stack of open tag names, up to 8 deep. A content start tag opens a stub with its idx
     * and key attributes. An imgbase href is remembered for later relative paths, path text sets
     * the image URL and text sets the title. When content closes, the stub is stored and its
     * download starts at once. Storage is sized to the requested indices, so extra elements throw
     * and end parsing.
     */
    private int parseXMLIntoStubs(XmlPullParser parser, IconContentStub[] stubs) throws XmlPullParserException, IOException {
      IconContentStub stub = null;
      int nStubs = 0;
      String imgbase = null;
      String[] tags = new String[8];
      int tagDepth = -1;

      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
        if(Config.LOG_LEVEL_ > 2) Log.v("mrd", "xml eventType:"+eventType);
        switch (eventType) {
        
        case XmlPullParser.START_TAG: {
          tagDepth++;
          tags[tagDepth] = parser.getName();
          if(tags[tagDepth].equals("content")){
            if(stub == null){
              stub = new IconContentStub();
              String idxStr = getAttrInParserForName(parser, "idx");
              // A missing or non-numeric idx attribute throws NumberFormatException and ends
              // parsing.
              stub.idx_ = Integer.parseInt(idxStr);
              stub.key_ = getAttrInParserForName(parser, "key");
              if(Config.LOG_LEVEL_ > 0) Log.v("mrd", " new content key:"+stub.key_+",idx:"+stub.idx_);
            }
          }else if(tags[tagDepth].equals("imgbase")){
            imgbase = getAttrInParserForName(parser, "href");
          }
          break;
        }
        case XmlPullParser.TEXT: {
          if(tagDepth >= 0){
            if(tags[tagDepth].equals("path")){ // <path>
              String pathStr = parser.getText();
              // absolute URLs are used as they are, otherwise relative to imgbase
              if(pathStr.indexOf("http://") == 0 || pathStr.indexOf("https://") == 0){
                stub.iconURL_ = pathStr;
              }else{
                stub.iconURL_ = imgbase + pathStr;
              }
              if(Config.LOG_LEVEL_ > 0) Log.v("mrd", "iconURL:"+stub.iconURL_);
            }else if(tags[tagDepth].equals("text")){
              stub.title_ = parser.getText();
            }
          }
          break;
        }

        case XmlPullParser.END_TAG: {
          if(tags[tagDepth].equals("content") && stub != null){
            stubs[nStubs++] = stub;
            stub.startSending();
            stub = null;
          }
          // Pops the tag stack so text events are matched against the innermost open tag.
          tags[tagDepth--] = null;
          break;
        }
        
        }
      }
      return nStubs;
    }

    // utility method
    private static String getAttrInParserForName(XmlPullParser parser, String name) {
      for (int i = 0, c = parser.getAttributeCount(); i < c; i++) {
        if(name.equals(parser.getAttributeName(i))){
          return parser.getAttributeValue(i);
        }
      }
      return null;
    }
  }

  /**
   * Requests the session key. The query reports the ID state: the ID when tracking is allowed, a
   * marker when it is limited or the lookup never succeeded, the status code when Play services
   * are unavailable, and another marker when no status was ever read (API level 8 or lower).
   */
  private static class SessKeyLoader extends HttpAgent<String> {
    @Override
    public String getURLString() {
      Integer gmsUnavailableCause = AdvertisingIdLoader.getPlayServicesUnavailableCause();
      if(AdvertisingIdLoader.playServicesEnabled()){
        if(_shouldLimitAdTracking == null){
          return HttpAgent.baseURL()+"getsess/g?na=retryfailed";
        }else if(_shouldLimitAdTracking == false){
          return HttpAgent.baseURL()+"getsess/g?idfa="+_advertisingId;
        }else{
          return HttpAgent.baseURL()+"getsess/g?na=lat";
        }
      }else if(gmsUnavailableCause != null){
        return HttpAgent.baseURL()+"getsess/g?na=gmserror"+gmsUnavailableCause;
      }
      return HttpAgent.baseURL()+"getsess/g?na=previousFroyo";
    }

    @Override
    protected String readStream(InputStream stream) {
      String sessKey =  null;
      byte[] buf = new byte[200];
      try {
        int len  = stream.read(buf);
        if(len > 0){
          sessKey = new String(buf, 0, len);
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          stream.close();
        } catch (IOException e) {}
      }
      return sessKey;
    }
  }

  
  /**
   * Opens a URL; called on the app handler's thread for landing pages and the opt-out page.
   */
  public static interface URLOpener {
    void openURL(String urlString);
  }
  
  protected static class URLOpenerImpl<U> implements URLOpener {
    private final IconLoader<U> _iconLoader;
    
    protected URLOpenerImpl(IconLoader<U> iconLoader){
      _iconLoader = iconLoader;
    }
    @Override
    public void openURL(String urlString) {
      try {
        Intent intent = Intent.parseUri(urlString, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _iconLoader._appContext.startActivity(intent);
      } catch (URISyntaxException e) {
        Log.i("mrd", "Could not opwn url:" + e.getMessage());
      }
    }
  }
  
  /**
   * One click: requests the click URL for a current-phase index and reads the redirect target
   * instead of following it.
   */
  private static class ClickAgent<U> extends HttpAgent<String> implements Runnable{

    private IconLoader<U> _parent;
    private int _index;
    private Runnable _onEndAction;

    @Override
    public String getURLString() {
      return new StringBuilder().append(HttpAgent.baseURL())
          .append(_parent._mediaCode).append("/click.cgi?ucd=").append(_sessionKey)
          .append("&idx=").append(_index).toString();
    }
    
    @Override
    protected boolean isStatusLineValid(StatusLine statusLine) {
      int sts = statusLine.getStatusCode();
      if(sts != HttpStatus.SC_MOVED_PERMANENTLY && sts != HttpStatus.SC_MOVED_TEMPORARILY){
        return false;
      }else{
        return true;
      }
    }

    @Override
    protected boolean shouldRedirectAutomatically() {
      return false;
    }
    
    @Override
    protected String readContentFromResponse(HttpResponse response){
      Header[] headers = response.getHeaders("Location");
      if(headers == null || headers.length == 0){
        return null;
      }
      return headers[0].getValue();
    }
    
    /**
     * Works on the scheduler thread
     */
    @Override
    public void run() {
      _parent.subtaskStarted(this);
      
      startSending();
      String lpURL = getResult();
      if(Config.LOG_LEVEL_ > 0){
        Log.v("mrd","clickent("+this.getURLString()+") \n lpURL: " + lpURL);
      }
      if(lpURL != null){
        _parent.clickAgentDidReceiveLpUrl(lpURL, this);
      }else{
        _parent.clickAgentDidFailToReceiveLpUrl(this);
      }
    }
  }
  
  // called on the scheduler thread; the URL is opened on the app handler's thread
  private void clickAgentDidReceiveLpUrl(String lpURL, ClickAgent<T> clickent){
    final String interURL = wrapLpURL(lpURL);
    if(Config.LOG_LEVEL_ > 0) Log.v("mrd", "interURL: "+interURL);
    final Runnable onEndAction = clickent._onEndAction;
    
    _appHandler.post(new Runnable(){
      
      @Override
      public void run() {
        if(Config.LOG_LEVEL_ > 0) Log.v("mrd", "now open url: "+interURL);
        try {
          if(onEndAction != null){
            onEndAction.run();
          }
          _urlOpener.openURL(interURL);
          
          CvStorage.addSession(_sessionKey, _appContext);

        }catch(Exception e) {
          e.printStackTrace();
        }
      }});

    _pendingClickResult = null;
  }

  /**
   * Clears the pending click and posts the end action, if any, to the app handler's thread.
   */
  private void clickAgentDidFailToReceiveLpUrl(ClickAgent<T> clickent){
    _pendingClickResult = null;
    if(clickent._onEndAction == null){
      return;
    }
    _appHandler.post(clickent._onEndAction);
  }

  
  /**
   * Uri.encode percent-encodes the landing URL so it stays one query value; for example, "a?b=c"
   * becomes "a%3Fb%3Dc" in jump.cgi?url=...&bt=g&ucd=<session key>.
   */
  private String wrapLpURL(String lpURL){
    String encodedURL = Uri.encode(lpURL);
    return new StringBuilder().append(HttpAgent.baseURL()).append(_mediaCode).append( "/jump.cgi?url=")
        .append(encodedURL).append("&bt=g&ucd=").append(_sessionKey).toString();
  }

  /**
   * Removes the runnable from the map retaining running tasks.
   * @param r The runnable which has ended
   */
  private void subtaskStarted(Runnable r){
    _activeTasks.remove(r);
  }
}
