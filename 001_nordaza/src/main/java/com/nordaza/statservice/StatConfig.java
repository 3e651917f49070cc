/*
 * Holds the SDK's process-wide settings in static fields: report policy, session timeout, retry
 * count, the upload address and flags for debug, location and page statistics. The app key,
 * customer id and install channel each come from a setter, or else are read once from the
 * application's manifest meta-data and then cached in the same field. Setters that take a string
 * ignore empty or null input, so a value set earlier cannot be cleared through them.
 */
package com.nordaza.statservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class StatConfig
{
	public static String VERSION = "1.0";
	public static final int INSTANT = 1;
	public static final int ONLY_WIFI = 2;
	public static final int APP_LAUNCH = 3;
	private static final int BATCH = 4;
	private static final int PERIOD = 5;
	/**
	 * Default session timeout of 30 000 ms, that is 30 seconds.
	 */
	private static long sSessionTimeoutMillis = 30000L;

	/**
	 * Defaults to ONLY_WIFI; setReportPolicy stores any int without checking it against the
	 * constants above.
	 */
	private static int sPolicy = ONLY_WIFI;

	public static boolean sIsActivityStat = true;

	public static boolean sIsDebug = false;

	public static void setSessionTimeoutMillis(long time)
	{
		sSessionTimeoutMillis = time;
	}

	public static long getSessionTimeoutMillis()
	{
		return sSessionTimeoutMillis;
	}

	public static void setDebugEnable(boolean debug)
	{
		sIsDebug = debug;
	}
	
	private static String gInstallChannel = "";

	public static void setInstallChannel(String channel) {
		if (TextUtils.isEmpty(channel)) {
			return;
		}
		gInstallChannel = channel;
	}
	
	private static String gAppkey = "";

	public static void setAppKey(String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		gAppkey = key;
	}
	
	private static String gCustomerId = "";

	public static void setCustomorId(String id) {
		if (TextUtils.isEmpty(id)) {
			return;
		}
		gCustomerId = id;
	}

	public static void setEnableStatService(boolean enable)
	{
		sIsActivityStat = enable;
	}

	public static void setReportPolicy(int policy)
	{
		sPolicy = policy;
	}

	public static int getReportPolicy()
	{
		return sPolicy;
	}

	public static String getAppkey(Context context)
	{
		// A set key wins over the manifest. If the manifest has no ST_APPKEY, Bundle.getString
		// stores null, and isEmpty treats null as empty, so the next call reads the manifest
		// again.
		if (!TextUtils.isEmpty(gAppkey)) {
			return gAppkey;
		}
		try {
			ApplicationInfo ai = context
					.getPackageManager().getApplicationInfo(
							context.getPackageName(),
							PackageManager.GET_META_DATA);
			gAppkey = ai.metaData.getString("ST_APPKEY");
		} catch (Exception e) {
			// If the meta-data Bundle is null, the exception is caught here and the earlier value,
			// by default "", is returned.
			e.printStackTrace();
		}
		return gAppkey;
	}

	private static String gPkgName = "";

	public static String getPackageName(Context context) {
		if (!TextUtils.isEmpty(gPkgName)) {
			return gPkgName;
		}
		try {
			// Cached after the first successful read, so later calls do not touch the Context.
			gPkgName = context.getPackageName();
		} catch (Exception e) {
		}
		return gPkgName;
	}

	public static String getInstallChannel(Context context)
	{
		if (!TextUtils.isEmpty(gInstallChannel)) {
			return gInstallChannel;
		}
		try {
			ApplicationInfo ai = context
					.getPackageManager().getApplicationInfo(
							context.getPackageName(),
							PackageManager.GET_META_DATA);
			gInstallChannel = ai.metaData.getString("ST_InstallChannel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gInstallChannel;
	}

	public static int sTryCounts = 3;

	/**
	 * The collection address the records are POSTed to.
	 */
	public static String sUploadUrl = "https://testcollect.example/track_mobi";

	public static void setMaxSendRetryCount(int count)
	{
		// A count of zero or below falls back to 3, so a call with -1 leaves three tries.
		sTryCounts = count > 0 ? count : 3;
	}

	private static boolean gLocation = true;

	public static void setLoactionEnable(boolean enabled) {
		gLocation = enabled;
	}

	public static boolean getLocationEnabled() {
		return gLocation;
	}

	public static String getCustomerId(Context context) {
		if (!TextUtils.isEmpty(gCustomerId)) {
			return gCustomerId;
		}
		try {
			ApplicationInfo ai = context
					.getPackageManager().getApplicationInfo(
							context.getPackageName(),
							PackageManager.GET_META_DATA);
			gCustomerId = ai.metaData.getString("ST_CUSTOMER_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gCustomerId;
	}
}
