/*
 * Lazily created singleton of device attributes. Build, time-zone and language fields are read
 * when the instance is constructed, and collect fills in the rest from an Activity. collect also
 * writes shared statics in CommonUtils (application context, screen size, device id), so code that
 * reads those depends on it having run. VideoAdManager calls collect just before it builds a
 * controller.
 */
package com.nordaza;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public final class DeviceInfo {

  public String uuid = null;
  public boolean loaded = false;
  public final String manufacturer = Build.MANUFACTURER;
  public final String model = Build.MODEL;
  public final String brand = Build.BRAND;
  public String mobileCountryCode;
  public String mobileNetworkCode;
  public String sdkVersion = "1.0";
  /**
   * Short display name of the default zone with the daylight flag set, fixed when the singleton is
   * constructed.
   */
  public final String timeZoneName = TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
  public final String language = Locale.getDefault().getLanguage();
  public boolean allowLocation = true;
  public String packageName = null;
  public boolean enabled = false;
  public String userAgent = null;
  public Location location = null;
  public int locationDecimals = -1;

  private static DeviceInfo instance = null;

  /**
   * The private constructor makes this the only way to get an instance, so the instance collect
   * runs on is the same one it writes through getInstance.
   */
  public static DeviceInfo getInstance() {
    if (instance == null) {
      instance = new DeviceInfo();
    }
    return instance;
  }

  public static String bidUrl = "http://bid.example/rk/bid";
  public HashSet<String> keys = new HashSet<String>();

  private DeviceInfo() {
  }

  /**
   * Collects screen, device and browser attributes from the activity.
   */
  public void collect(Activity activity) {

    CommonUtils.appContext = activity.getApplicationContext();

    DisplayMetrics metrics = new DisplayMetrics();
    // Metrics of the default display in its current orientation, in physical pixels.
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    CommonUtils.screenWidth = metrics.widthPixels;
    CommonUtils.screenHeight =metrics.heightPixels;

    Settings.Secure.getString(activity.getContentResolver(),
        Settings.Secure.ANDROID_ID);

    TelephonyManager tm =
        (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      CommonUtils.deviceId=tm.getDeviceId();
    } catch (SecurityException e) {
      // getDeviceId requires the phone-state permission; without it the id stays as it was.
    }
    
    
    DeviceInfo.getInstance().packageName = activity.getPackageName();

    // A throwaway WebView is built only to read the default user-agent string and is destroyed
    // right away.
    WebView wv = new WebView(activity);
    DeviceInfo.getInstance().userAgent =
        wv.getSettings().getUserAgentString();
    wv.destroy();
  }
}
