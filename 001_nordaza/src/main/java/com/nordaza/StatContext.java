/*
 * Holds the process-wide context and offers shared helpers: debug-gated logging, stream closing,
 * app and screen details, location lookup, upload policy and session bookkeeping. setContext must
 * run before any method that reads appContext, including NetworkInfoHelper's methods that go
 * through getContext. Upload decisions combine StatConfig's report policy with NetworkInfoHelper's
 * connection checks, and the session methods read and write fields of SessionState's shared
 * instance.
 */
package com.nordaza;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nordaza.statservice.StatConfig;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public final class StatContext {

	private static Context appContext;

	public static void setContext(Context context) {
		// An Activity is swapped for its application context so the static field does not hold the
		// Activity itself; any other context is stored as given.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			appContext = activity.getApplicationContext();
		} else {
			appContext = context;
		}
	}

	public static Context getContext() {
		return appContext;
	}

	public static void logError(String str) {
		// All three log methods print only when StatConfig.sIsDebug is set, under the same tag.
		if (StatConfig.sIsDebug) {
			Log.e("StatService", str);
		}
	}

	public static void logInfo(String str) {
		if (StatConfig.sIsDebug) {
			Log.i("StatService", str);
		}
	}

	public static void logDebug(String str) {
		if (StatConfig.sIsDebug) {
			Log.i("StatService", str);
		}
	}

	public static void closeStream(OutputStream os) {
		if (os != null) {
			// Flush and close have separate try blocks, so a failed flush still lets close run.
			try {
				os.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void closeInputStream(DataInputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Instant upload needs a connection. APP_LAUNCH always defers it and INSTANT always allows it;
	 * any other policy allows it only on Wi-Fi.
	 */
	public static boolean shouldUploadInstantly() {
		// 先检查网络状况是否可以上传
		boolean isOnline = NetworkInfoHelper.isNetworkAvailable(appContext);
		// No connection rules out upload before the policy is even read.
		if (!isOnline) {
			return false;
		}

		int reportPolicy = StatConfig.getReportPolicy();
		if (reportPolicy == StatConfig.APP_LAUNCH) {
			StatContext.logDebug("policy is AppLaunch");
			return false;
		} else if (reportPolicy == StatConfig.INSTANT) {
			return true;
		} else if (NetworkInfoHelper.isWifiConnected()) {
			return true;
		} else {
			StatContext.logDebug("no need instant upload data ");
			return false;
		}
	}

	public static String getScreenResolution() {
		Resources resources = appContext.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		// Formatted as width*height in pixels, e.g. "1080*1920".
		String screen_size = dm.widthPixels + "*" + dm.heightPixels;
		return screen_size;
	}

	public static String getLanguage() {
		Resources resources = appContext.getResources();
		Configuration config = resources.getConfiguration();
		Locale locale = config.locale;
		// Only the language part of the locale, e.g. "en" for an en_US configuration.
		String language = locale.getLanguage();
		return language;
	}

	public static String getAppName(Context context) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			applicationInfo = null;
		}
		String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
		return applicationName;
	}

	public static String getAppVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String versionName = packageInfo.versionName;
			return versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// On lookup failure the literal text "null" is returned, not a null reference.
			return "null";
		}
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// Zero is returned when the package cannot be looked up.
			return 0;
		}
	}

	/**
	 * The crash handler is installed only when the app holds READ_PHONE_STATE.
	 */
	public static boolean hasRequiredPermissions(Context context) {
		return context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
	}

	private static Location lastLocation = null;

	public static Location getLastKnownLocation(Context context) {
		// Once a location is found it is returned on later calls without asking the providers
		// again.
		if (lastLocation != null) {
			return lastLocation;
		}
		if (StatConfig.getLocationEnabled()) {
			if ((context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
					|| (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
				LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// Walks every enabled provider and keeps the newest fix; a later fix replaces the
				// kept one only when both have positive times and it is newer.
				for (String provider : manager.getProviders(true)) {
					Location loc = manager.getLastKnownLocation(provider);
					if (loc != null) {
						if (lastLocation == null) {
							lastLocation = loc;
						} else {
							if (loc.getTime() > 0 && lastLocation.getTime() > 0) {
								if (loc.getTime() > lastLocation.getTime()) {
									lastLocation = loc;
								}
							}
						}
					}
				}
			} else {
				// Without either location permission nothing is looked up, so null is returned
				// unless a location was found earlier.
				StatContext.logInfo("permissions_missing_location");
			}
		}

		return lastLocation;
	}

	/**
	 * Only the first caller in the process sees true, because state -1 marks the process as not yet
	 * claimed.
	 */
	public static boolean claimProcessStart() {
		if (SessionState.getInstance().state == -1) {
			SessionState.getInstance().state = android.os.Process.myPid();
			return true;
		}
		return false;
	}

	public static boolean endSessionIfExpired() {
		// A non-positive lastEventTime means no active session, so it never expires. Expiry
		// resets the time to -1 and clears both session stores.
		if (SessionState.getInstance().lastEventTime > 0 && (System.currentTimeMillis() - SessionState.getInstance().lastEventTime) > StatConfig.getSessionTimeoutMillis()) {
			SessionState.getInstance().lastEventTime = -1;
			SessionState.sessionCache.clear();
			SessionState.sessionRecords.clear();
			return true;
		}
		return false;
	}
}
