// Stand-in for Google Play services' AdvertisingIdClient: takes the device's advertising id and
// limit-ad-tracking setting from Settings.Secure.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

/**
 * Checks that the Play services package is installed and enabled, throwing when it is not, before
 * building an Info.
 */
public class AdvertisingIdClient {

	public static final class Info {
		private final String _id;
		private final boolean _limitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			_id = id;
			_limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return _id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return _limitAdTracking;
		}
	}

	/**
	 * Unlike Play services, which throws IllegalStateException when called on the main thread,
	 * this stub makes no thread check.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		try {
			if (!context.getPackageManager().getApplicationInfo(
					GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled) {
				throw new GooglePlayServicesRepairableException("Google Play services is disabled");
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
		}
		String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
		if (id == null) {
			throw new IOException("no advertising id on this device");
		}
		boolean limit = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0;
		return new Info(id, limit);
	}
}
