/*
 * Gathers device and network details for reporting: connection state and type, Wi-Fi SSID, MAC
 * address and its digest, Android ID, device ID and a carrier label. Several methods read system
 * services through the context stored in StatContext, so StatContext.setContext must run before
 * them; others take a context argument, and getMacAddress uses both. getMacAddress asks the Wi-Fi
 * manager first and otherwise parses shell output found by execAndFindLine. getNetworkTypeName
 * turns the numeric code from getNetworkTypeCode into a label. Many failures are caught and turned
 * into empty, null or default results.
 */
package com.nordaza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public final class NetworkInfoHelper {

	public static boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) StatContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
		// A missing active network counts as not connected.
		if (activeNetInfo == null) {
			return false;
		}
		if (activeNetInfo.isConnected()) {
			// True only when the active network is both connected and of Wi-Fi type.
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}
		return false;
	}

	private static String cachedMac = "";

	public static String getMacAddress(Context context) {
		if (!TextUtils.isEmpty(cachedMac)) {
			return cachedMac;
		}

		if (null == context) {
			return "";
		}
		String MAC = null;
		// The Wi-Fi manager is asked only while Wi-Fi is the connected active network; any other
		// network goes straight to the shell fallback.
		if (isWifiConnected()) {
			MAC = getWifiMacAddress(context);

		}
		if (MAC != null && MAC.length() > 0) {
			MAC = MAC.replace(":", "-").toLowerCase();
			return MAC;
		}

		String busybox_info;
		// Fallback: the first output line of the ifconfig command that contains the HWaddr marker.
		busybox_info = execAndFindLine("busybox ifconfig", "HWaddr");
		if (busybox_info != null && busybox_info.length() > 0) {
			if (busybox_info.length() > 0 && busybox_info.contains("HWaddr")) {
				// Skips the six marker characters and drops the line's last character, then
				// removes spaces, e.g. "eth0 ... HWaddr AA:BB:CC:DD:EE:FF " gives
				// "AA:BB:CC:DD:EE:FF", which becomes "aa-bb-cc-dd-ee-ff" below.
				String substring = busybox_info.substring(busybox_info.indexOf("HWaddr") + 6, busybox_info.length() - 1);
				if (substring.length() > 1) {
					String substringbox = substring.replaceAll(" ", "");
					busybox_info = substringbox;
				}
			}
			MAC = busybox_info;
		} else {
			// Reached when no line matched (null) or the command failed (""), so the method then
			// returns null.
			MAC = null;
		}
		if (MAC != null) {
			MAC = MAC.replace(":", "-").toLowerCase();
		}

		return MAC;
	}

	private static String cachedMd5 = "";

	public static String getMacAddressMd5(Context context) {
		if (!TextUtils.isEmpty(cachedMd5)) {
			return cachedMd5;
		}

		// A null MAC makes getBytes throw; the catch below then leaves the digest as "".
		String str = NetworkInfoHelper.getMacAddress(context);
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes());
			byte[] md = md5.digest();
			StringBuffer sb = new StringBuffer();
			// Each signed byte is appended as a decimal number, not hex, so bytes 0x0F, 0xF0 give
			// "15-16" and the length varies.
			for (int i = 0; i < md.length; i++) {
				sb.append(md[i]);
			}
			cachedMd5 = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cachedMd5;
	}

	public static String getAndroidId(Context context) {
		String idStr;
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		StatContext.logInfo("android_id " + android_id);
		// A null Android ID is returned as "".
		if (android_id == null) {
			idStr = "";
		} else {
			idStr = android_id;
		}
		return idStr;
	}

	private static String getWifiMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			boolean wifiEnabled = wifi.isWifiEnabled();
			// The address is read only while Wi-Fi is enabled; disabled Wi-Fi, a null address or
			// any exception gives null.
			if (wifiEnabled) {
				String macAddress = info.getMacAddress();
				if (null != macAddress) {
					macAddress = macAddress.replace(":", "-").toLowerCase();
					return macAddress;
				} else {
					return null;
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Returns the first output line containing the keyword, or null if none does
	private static String execAndFindLine(String cmd, String keyword) {
		String desiredline = "";
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(cmd);

			InputStreamReader reader = new InputStreamReader(p.getInputStream());
			BufferedReader buf = new BufferedReader(reader);
			String line;
			// Stops at the first matching line. When nothing matches, line is null at loop exit,
			// so null is returned. The process is ended and its streams closed in finally.
			for (; (line = buf.readLine()) != null;) {
				if (line.contains(keyword)) {
					break;
				}
			}
			desiredline = line;
			return desiredline;
		} catch (Exception e) {
			// After an exception desiredline still holds its initial "", so failure returns ""
			// rather than null.
			e.printStackTrace();
		} finally {
			if (p != null) {
				p.destroy();
			}
		}
		return desiredline;
	}

	private static DecimalFormat df = new DecimalFormat("#.##");

	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing connectivity service or any exception counts as unavailable.
			if (connectivity == null) {
				return false;
			} else {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// Requires both isConnected and the CONNECTED state of the active network.
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	public static String getOperatorName() {
		String providerName = "";
		try {
			TelephonyManager telManager = (TelephonyManager) StatContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String iMSI = telManager.getSubscriberId();
			Log.v("tag", "getProvider.IMSI:" + iMSI);
			// The subscriber ID is matched by prefix; only when it is null and the SIM is ready is
			// the whole SIM operator code compared instead. Unmatched codes or an exception leave
			// "".
			if (iMSI == null) {
				if (TelephonyManager.SIM_STATE_READY == telManager.getSimState()) {

					String operator = telManager.getSimOperator();
					Log.v("tag", "getProvider.operator:" + operator);
					if (operator != null) {
						if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
							providerName = "中国移动";
						} else if (operator.equals("46001")) {
							providerName = "中国联通";
						} else if (operator.equals("46003")) {
							providerName = "中国电信";
						}
					}
				}

			} else if (iMSI != null) {
				if (iMSI.startsWith("46000") || iMSI.startsWith("46002") || iMSI.startsWith("46007")) {
					providerName = "中国移动";
				} else if (iMSI.startsWith("46001")) {
					providerName = "中国联通";
				} else if (iMSI.startsWith("46003")) {
					providerName = "中国电信";
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return providerName;
	}

	private static String networkType = "";

	public static String getNetworkTypeName() {
		// The name is worked out again on each call, so it follows the network as it changes.
		int code = getNetworkTypeCode();

		switch (code) {
		case -1:

			networkType = "UNAVAILABLE";
			return "UNAVAILABLE";
		case 1:
			networkType = "2G";
			return "2G";
		case 2:
			networkType = "3G";
			return "3G";
		case 3:
			networkType = "4G";
			return "4G";
		case 0:
			networkType = "UNKNOWN";
			return "UNKNOWN";
		case -101:
			networkType = "WiFi";
			return "WiFi";
		}
		// Reached only for a code outside the switch.
		networkType = "";
		return networkType;
	}

	// -101: WiFi, -1: unavailable, 0: unknown, 1: 2G, 2: 3G, 3: 4G
	private static int getNetworkTypeCode() {
		int mType;
		try {
			ConnectivityManager connManager = (ConnectivityManager) StatContext.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connManager.getActiveNetworkInfo();
			// No active network, or one that is unavailable or not connected, gives -1 before any
			// type check.
			if (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected()) {
				return -1;
			}
			int nType = netInfo.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) {
				return -101;
			} else if (nType == ConnectivityManager.TYPE_MOBILE) {
				TelephonyManager mgr = (TelephonyManager) StatContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				mType = mgr.getNetworkType();
			} else {
				// Active networks that are neither Wi-Fi nor mobile count as unknown, as does any
				// exception.
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		// Mobile subtypes are grouped into 2G, 3G and 4G buckets; EHRPD counts as 3G, only LTE as
		// 4G, and any subtype not listed falls to 0.
		switch (mType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return 1;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return 2;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return 3;
		default:
			return 0;
		}
	}

	private static String wifiSsid = "";

	public static String getWifiSsid() {
		// Read again on each call, so a left or changed Wi-Fi network is not reported.
		wifiSsid = "";

		try {
			ConnectivityManager connManager = (ConnectivityManager) StatContext.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);// 获取网络服务
			NetworkInfo netInfo = connManager.getActiveNetworkInfo();
			// A missing, unavailable or disconnected network leaves the SSID empty; a non-Wi-Fi
			// network also returns "".
			if (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected()) {
				// Not connected: no SSID.
				return wifiSsid;
			}
			int type = netInfo.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiManager = (WifiManager) StatContext.getContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();// 获取当前wifi名称
				if (wifiInfo != null) {
					wifiSsid = wifiInfo.getSSID();
					if (wifiSsid == null) {
						wifiSsid = "";
					}
					// The platform wraps names in quotes, so "\"Office\"" is returned as Office.
					wifiSsid = wifiSsid.replaceAll("\"", "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return wifiSsid;
	}

	public static String getDeviceId() {
		TelephonyManager tm = (TelephonyManager) StatContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// A null device ID is replaced by a fixed string of zeros.
		if (deviceId == null) {
			deviceId = "000000000000000";
		}
		return deviceId;
	}

}
