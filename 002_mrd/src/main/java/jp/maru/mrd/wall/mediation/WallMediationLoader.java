/*
 * Fetches a line-based mediation config from the server on a background thread and later opens one
 * ad wall chosen by weighted random. startLoading must run first and only once per instance; its
 * task retries failed requests with growing sleeps, parses each line into a WallEntry, then hands
 * the list and summed weight to didFinishedStartTask. showWall reads that same state, so both are
 * synchronized; until the task publishes, the weight is 0 and showWall returns false. A gamefeat
 * entry also creates a GamefeatController on the thread that called startLoading.
 */
package jp.maru.mrd.wall.mediation;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.maru.mrd.IconLoader;
import jp.maru.mrd.astawall.MrdAstaWallActivity;

public class WallMediationLoader {
	private static final String PROVIDER_AST = "ast";
	private static final String PROVIDER_GAMEFEAT = "gamefeat";
	private static final String PROVIDER_APPLIPROMOTION = "applipromotion";
	// Retry back-off stops growing once the interval exceeds this (ms)
	private static final long RETRY_MAX_TIME = 300000L;

	private final String _mediaCode;
	private final String _urlString;
	private boolean _isStarted = false;
	private int _maxWeightPosition = 0;
	private ArrayList<WallEntry> _entries = new ArrayList<WallEntry>();
	private Random random = new Random();
	private GamefeatController _gfController;
	
	public WallMediationLoader(String mediaCode) {
		// Check argument
		if (!IconLoader.isValidMediaCode(mediaCode)) {
			// This is invalid media id.
			throw new IllegalArgumentException(
					new StringBuilder("Incorrect mediaCode was given ")
							.append(mediaCode).toString());
		}
		// Set media id to field
		_mediaCode = mediaCode;
		// The request URL is the configured base followed by "mediation/<mediaCode>/a", so
		// BASE_URL_ has to end with a slash.
		_urlString = new StringBuilder(Config.BASE_URL_).append(
				String.format("mediation/%s/a", _mediaCode)).toString();
	}

	/**
	 * Start loading mediation settings.
	 */
	public synchronized boolean startLoading(final Activity activity) {
		// Check argument
		if (activity == null) {
			throw new IllegalArgumentException("Activity must be not null.");
		}

		// The flag is set before the request finishes and never cleared, so a second call is
		// refused even after a failed load.
		if (_isStarted) {
			Log.w(Config.LOG_TAG_, "Already loading is started.");
			return false;
		}
		_isStarted = true;
		// new Handler() binds to the calling thread's Looper, so startLoading has to be called
		// from a thread that has one, normally the UI thread; gamefeat setup is posted back
		// through it.
		final Handler uiHandler = new Handler();
		if (Config.LOG_LEVEL_ > 0) {
			Log.d(Config.LOG_TAG_, "start loading settings.");
		}

		Runnable task = new Runnable() {
			@Override
			public void run() {
				InputStreamReader reader = null;
				StringBuilder result = null;
				int totalWeight = 0;
				ArrayList<WallEntry> entries = new ArrayList<WallEntry>();
				URL url = null;
				double retryCount = 0;
				long sleepInterval = 0;
				try {
					url = new URL(_urlString);
				} catch (MalformedURLException e) {
					Log.e(
							Config.LOG_TAG_,
							new StringBuilder()
									.append("This URL is invalid. [url: ")
									.append(_urlString).append("]").toString());
					// Returning here skips didFinishedStartTask, so the weight stays 0 and every
					// showWall call reports missing settings.
					return;
				}
				// The loop is left only through break, after a full read or after an exception
				// other than IOException; IO failures continue with a longer sleep.
				do {
					try {
						Thread.sleep(sleepInterval);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						if (Config.LOG_LEVEL_ > 0) {
							Log.d(Config.LOG_TAG_, "sending request");
						}
						if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
							// Log message
							if (Config.LOG_LEVEL_ > 0) {
								Log.w(Config.LOG_TAG_,
										new StringBuilder(
												"cannot receive mediation setting file. [url: ")
												.append(_urlString).append("]")
												.toString());
							}
							conn.disconnect();
							// Back-off trace: sleeps go 1000, 2000, 4000 up to 256000 ms; once
							// 512000 is set it exceeds RETRY_MAX_TIME, stops growing, and retries
							// go on at that interval without limit.
							if (sleepInterval <= RETRY_MAX_TIME) {
								sleepInterval = (1000 * (int) Math.pow(2,
										retryCount));
								retryCount++;
							}
							continue;
						}

						reader = new InputStreamReader(conn.getInputStream());
						result = new StringBuilder();

						char[] buff = new char[512];
						int len;
						while (-1 != (len = reader.read(buff))) {
							result.append(buff, 0, len);
						}
						// Parse received string as mediation config.
						String[] lines = result.toString().split("\n");
						for (String line : lines) {
							if (Config.LOG_LEVEL_ > 0) {
								Log.d(Config.LOG_TAG_, new StringBuilder(
										"line = ").append(line).toString());
							}
							WallEntry entry = new WallEntry(line);
							if (entry.getProviderName().equals(PROVIDER_GAMEFEAT)) {
								try {
									// This only checks that the SDK class is on the classpath; if
									// it is absent the entry is still added below, and showWall
									// returns false when that entry is drawn.
									Class
											.forName("jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController");
									// The controller is built on the Handler's thread, and
									// _gfController is set only when activate succeeds, so it can
									// still be null when showWall runs.
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											GamefeatController gfController = new GamefeatController();
											if (gfController.activate(activity)) {
												_gfController = gfController;
											}
										}
									});
								} catch (ClassNotFoundException e) {
									Log.e(
											Config.LOG_TAG_,
											"Not found gamefeatSDK, please check SDK has been included.");
								}
								if (Config.LOG_LEVEL_ > 0) {
									Log.d(Config.LOG_TAG_,
											"success created gamefeatSDK.");
								}
							}
							totalWeight += entry.getWeight();
							entries.add(entry);
						}
					} catch (InterruptedException e) {
					} catch (IOException e) {
						_handleException(e);
						if (sleepInterval <= RETRY_MAX_TIME) {
							sleepInterval = (1000 * (int) Math.pow(2,
									retryCount));
							retryCount++;
						}
						continue;
					} catch (Exception e) {
						// A parse or other runtime failure falls through to break, so entries
						// parsed before it are still published.
						_handleException(e);
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								Log.e(Config.LOG_TAG_, new StringBuilder().append(e.getStackTrace()).toString());
							}
						}
					}
					break;
				} while (true);
				// Publishing through a synchronized method lets showWall see the list and its
				// weight together.
				didFinishedStartTask(entries, totalWeight);
				if (Config.LOG_LEVEL_ > 0) {
					Log.v(Config.LOG_TAG_, "succeeded to get the settings");
				}
			}
		};
		// A new single-thread executor is made per call; shutdown still lets the queued task run
		// to completion.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(task);
		executor.shutdown();

		return true;
	}

	private void _handleException(Exception e) {
		Log.w(Config.LOG_TAG_,
				new StringBuilder().append("Exception on load:")
						.append(_urlString).append(" ;").append(e.getMessage())
						.toString());
		if (Config.LOG_LEVEL_ > 0) {
			e.printStackTrace();
		}
	}

	/**
	 * maxWeightPos carries the summed weight of all entries, the exclusive bound for showWall's
	 * random draw.
	 */
	private synchronized void didFinishedStartTask(
			ArrayList<WallEntry> entries, int maxWeightPos) {
		_entries = entries;
		_maxWeightPosition = maxWeightPos;
	}

	public synchronized Boolean showWall(Activity activity) {
		if (!_isStarted) {
			Log.w(Config.LOG_TAG_, "'startLoading' method is not called.");
			return false;
		}
		if (activity == null) {
			throw new IllegalArgumentException("Activity must be not null.");
		}
		if (_maxWeightPosition <= 0) {
			Log.w(Config.LOG_TAG_, "Not found mediation settings.");
			return false;
		}
		// Weighted pick: with weights 3 and 1 the total is 4; rand 0 to 2 falls under the first
		// cumulative sum 3 and rand 3 under 4, giving 75% and 25% chances.
		int rand = random.nextInt(_maxWeightPosition), cumulativeWeight = 0;
		for (WallEntry entry : _entries) {
			int weight = entry.getWeight();
			String providerName = entry.getProviderName();
			if (rand < (cumulativeWeight += weight)) {
				if (providerName.equals(PROVIDER_AST)) {
					Intent intent = new Intent(activity,
							MrdAstaWallActivity.class);
					intent.putExtra("id", _mediaCode);
					activity.startActivity(intent);
				} else if (providerName.equals(PROVIDER_GAMEFEAT)) {
					if (_gfController != null) {
						_gfController.showWall(activity, entry.getParam(0));
					} else {
						return false;
					}
				} else if (providerName.equals(PROVIDER_APPLIPROMOTION)) {
					Intent intent = new Intent(activity,
							WallWebViewActivity.class);
					intent.putExtra("html", entry.getParam(0));
					activity.startActivity(intent);
				}
				// True is returned for any drawn entry, including a provider name that none of the
				// branches handle, in which case nothing is started.
				return true;
			}
		}
		Log.w(Config.LOG_TAG_, "The given mediation config doesn't match server's one.");
		return false;
	}
}
