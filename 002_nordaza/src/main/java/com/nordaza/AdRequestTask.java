/*
 * Gathers device, network, location and carrier details when constructed, then, when run, posts
 * them as a JSON bid request and hands the result to an AdRequestCallback. The constructor reads
 * the AdContext from the callback and caches location, carrier and operator data in the shared
 * DeviceInfo singleton, where later tasks find it already set. doInBackground checks for an active
 * connection before calling sendRequest. sendRequest builds the body with buildRequestJson and
 * wraps the reply in an AdResponse. onPostExecute then sends a usable response to
 * onResponseReceived and a null or failed one to onRequestFailed, reaching the callback only
 * through a weak reference.
 */
package com.nordaza;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AdRequestTask extends TaskRunner<Void, Integer, AdResponse>
{  
  
  /**
   * Copied from the AdContext at construction and sent as the slot's ad_block_key.
   */
  private final int adBlockKey;
  /**
   * Slot size starts as the screen dimensions held in CommonUtils when the task is created;
   * nothing in this class changes it afterwards.
   */
  private int adWidth = CommonUtils.screenWidth;
  private int adHeight = CommonUtils.screenHeight;
  private int slotType = -1;
  private float scaleFactor = 0.0F;

   
  /**
   * Weak references let the context and callback be collected while the request is pending. Each
   * use checks for null and then skips the work or the notification.
   */
  private WeakReference<Context> contextRef;
  private WeakReference<AdRequestCallback> callbackRef;
  private boolean isCancelled = false;
  private boolean isTablet = false;
  /**
   * One shared instance, built with true, is returned for every HTTP failure and exception in
   * sendRequest, so no per-request data may be stored on it.
   */
  private static final AdResponse errorResponse = new AdResponse(true);

  private String userAgent;
  private float latitude;
  private float longitude;
  private int networkType;
  /**
   * Defaults reported when Build.VERSION.RELEASE cannot be split into at least two numeric parts;
   * see the parsing at the end of the constructor.
   */
  private int osMajor = 5;
  private int osMinor = 0;
  private int osMicro = 1;
  private String requestId;
  private String mobileCountryCode;
  private String mobileNetworkCode;
  private String detectedLanguage;
  private String androidId;
  private String brand;
  private String model;
  private boolean firstLaunch;
  /**
   * Set by buildRequestJson to the body it last built, so it stays null until a request has been
   * sent.
   */
  public JSONObject requestJson = null;
  public String errorMessage = null;


  /**
   * The callback must be non-null and must return an AdContext with a non-null context, because
   * both are dereferenced straight away.
   */
  public AdRequestTask(AdRequestCallback callback)
  {
    this.callbackRef = new WeakReference(callback);

    AdContext adContext = callback.getAdContext();
    this.adBlockKey = adContext.adBlockKey;
    Context context = adContext.context;
    this.contextRef = new WeakReference(adContext.context);

    // A location already cached in DeviceInfo wins. Otherwise, when location is allowed and either
    // location permission is granted, the freshest last-known fix among the enabled providers is
    // taken.
    Location cachedLocation = DeviceInfo.getInstance().location;
    Location location = null;
    if (DeviceInfo.getInstance().allowLocation) {
    	  if (cachedLocation != null) {
    	        location = cachedLocation;
    	  }else if ((context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) || (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
    	  {
    		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    	        for (String str : locationManager.getProviders(true)) {
    	          Location lastKnownLocation = locationManager.getLastKnownLocation(str);
    	          // The first non-null fix is kept, and a later provider replaces it only when its
    	          // timestamp is newer. A zero timestamp on either side blocks the replacement.
    	          if (lastKnownLocation != null)
    	            if (location == null)
    	            {             
    	              location = lastKnownLocation;
    	            }
    	            else if ((lastKnownLocation.getTime() > 0L) && (location.getTime() > 0L) && (lastKnownLocation.getTime() > location.getTime()))
    	            {
    	              location = lastKnownLocation;
    	            }
    	        }
    	  } else {
    		  CommonUtils.debugLog("RR.string.permissions_missing_location");
    	  }
    }
    // This is a reference comparison. It is true only when a fresh fix was read, or when location
    // is disallowed while a cache exists, so DeviceInfo is written only for new data or to clear
    // the cache.
    if (cachedLocation != location)
    {
      if (DeviceInfo.getInstance().allowLocation) {
    	// Round the coordinates to the number of decimal places held in locationDecimals
    	if(DeviceInfo.getInstance().locationDecimals != -1 && location != null){
    		// With locationDecimals 2, factor is 100 and a latitude of 31.23456 becomes
    		// round(3123.456) / 100 = 31.23. The Location object itself is changed before it is
    		// cached.
    		double factor = Math.pow(10.0D, DeviceInfo.getInstance().locationDecimals);
    		location.setLatitude(Math.round(location.getLatitude() * factor) / factor);
    		location.setLongitude(Math.round(location.getLongitude() * factor) / factor);
    	}
    	DeviceInfo.getInstance().location = location;
      } else {
    	DeviceInfo.getInstance().location = null;
      }
    }
    
    if (location != null) {
      if(DeviceInfo.getInstance().locationDecimals== -1){
    	
    		latitude = (float) location.getLatitude();
    		longitude = (float) location.getLongitude();
      }
      
    }
    // Without network-state permission, the failure is reported to the callback from inside the
    // constructor, and every field set below keeps its default.
    if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED){
    	 CommonUtils.debugLog("RR.string.permissions_missing_network_state)");
    	 notifyCallback();
		future.cancel(true);
    	return;
    }
    DeviceInfo deviceInfo = DeviceInfo.getInstance();
    
    this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);  
    this.model = deviceInfo.model;
    this.brand = deviceInfo.brand;
    
    String uuid = deviceInfo.uuid;
    // The network operator name is looked up once and cached in deviceInfo.uuid. A
    // SecurityException stores an empty string, which is non-null, so the lookup is not retried.
    if (uuid == null) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
      	  uuid = telephonyManager.getNetworkOperatorName();
        }catch (SecurityException ex ){
      	  uuid = "";
        }        
        deviceInfo.uuid = uuid;
    }
    
    this.firstLaunch = false;
    this.userAgent = deviceInfo.userAgent;
    this.slotType = adContext.layoutMode;
    
    if ((deviceInfo.mobileCountryCode == null) || (deviceInfo.mobileNetworkCode == null)) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String str = telephonyManager.getNetworkOperator();
        // On CDMA phones with a ready SIM, the SIM operator is used instead of the network
        // operator.
        if ((telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) && (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY))
          str = telephonyManager.getSimOperator();
        // The operator string holds a 3-digit country code followed by the network code, e.g.
        // "46000" splits into "460" and "00"; anything shorter than 5 characters is skipped.
        if ((str != null) && (str.length() >= 5)){
      	  deviceInfo.mobileCountryCode = str.substring(0, 3);
      	  deviceInfo.mobileNetworkCode = str.substring(3);
      	}
      }
    
   	this.mobileCountryCode = deviceInfo.mobileCountryCode;
    this.mobileNetworkCode = deviceInfo.mobileNetworkCode;
		    
    NetworkInfo nInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (nInfo != null) {  
      // Reads only the Wi-Fi network: connected gives 1, otherwise 3; if the info is missing
      // the value stays 0.
      this.networkType = (nInfo.isConnected() ? 1 : 3);
    }
    
    this.requestId = (DeviceInfo.getInstance().timeZoneName + "_" + System.currentTimeMillis());
    this.scaleFactor = 0.0F;
    
    this.mobileCountryCode= deviceInfo.mobileCountryCode;
	this.mobileNetworkCode= deviceInfo.mobileNetworkCode;
	this.detectedLanguage = deviceInfo.language;

    StringBuilder kSb = new StringBuilder();
    for (String key : deviceInfo.keys) {
      if (kSb.length() > 0) {
        kSb.append(",");
      }

      kSb.append(key);
    }
    
    isTablet = CommonUtils.isLargeScreen(context);
	try {
		// "7.1.2" gives 7, 1 and 2, while "4.4" sets 4 and 4 and leaves micro at 1. A single part
		// such as "10" keeps all the defaults. A non-numeric part throws and is caught, and every
		// field not yet assigned keeps its earlier value.
		String[] OSV = android.os.Build.VERSION.RELEASE.split("\\.");
		if (OSV.length >= 3) {
			this.osMajor = Integer.valueOf(OSV[0]);
			this.osMinor = Integer.valueOf(OSV[1]);
			this.osMicro = Integer.valueOf(OSV[2]);
		} else if (OSV.length >= 2) {
			this.osMajor = Integer.valueOf(OSV[0]);
			this.osMinor = Integer.valueOf(OSV[1]);
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}

  }

  /**
   * Reports failure only if the callback has not been collected.
   */
  private void notifyCallback()  {
    AdRequestCallback callback = this.callbackRef.get();
    if (callback != null){
      callback.onRequestFailed(this);
    }
  }
  
  /**
   * An empty user agent, language or Android ID is left out of the body. geo is always present and
   * carries 0 for any coordinate the constructor did not set.
   */
  private String buildRequestJson()  throws Exception{
	
		JSONObject req = new JSONObject();
		req.put("sdk_version", DeviceInfo.getInstance().sdkVersion);
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		if (!TextUtils.isEmpty(this.userAgent)){
			req.put("user_agent", this.userAgent);
		}
		if(!TextUtils.isEmpty(this.detectedLanguage)){
			req.put("detected_language", this.detectedLanguage);
		}		
		if(!TextUtils.isEmpty(this.requestId)){
			// The value is in seconds since the epoch. requestId is non-empty whenever the
			// constructor ran to the end, so the key is then always present.
			req.put("detected_time", System.currentTimeMillis()/1000);
		}
		
		JSONObject geo = new JSONObject();
		req.put("geo", geo);
		geo.put("latitude", this.latitude);
		geo.put("longitude", this.longitude);
		

		JSONArray adslot = new JSONArray();		
		JSONObject adslotObj = new JSONObject();
		adslotObj.put("ad_block_key", this.adBlockKey);
		adslotObj.put("adslot_type", 13);
		adslotObj.put("width", this.adWidth);
		adslotObj.put("height", this.adHeight);
		adslot.put(adslotObj);
		
		req.put("adslot", adslot);

		JSONObject mobl = new JSONObject();
		if (!TextUtils.isEmpty(this.androidId))
			mobl.put("android_id", this.androidId);
		mobl.put("device_type", this.isTablet ? 2 : 1);
		mobl.put("platform", 2);

		JSONObject os_version = new JSONObject();
		os_version.put("os_version_major", this.osMajor);
		os_version.put("os_version_minor", this.osMinor);
		os_version.put("os_version_micro", this.osMicro);
		mobl.put("os_version", os_version);

		mobl.put("brand", this.brand);
		mobl.put("model", this.model);
		mobl.put("screen_width", CommonUtils.screenWidth);
		mobl.put("screen_height", CommonUtils.screenHeight);
		// The carrier id joins the country and network codes and parses them: "460" and "00" give
		// 46000. A missing code or a parse failure leaves 0.
		int carrier_id = 0;
		String liCarrierId = "";
		if (!TextUtils.isEmpty(this.mobileCountryCode)
				&& !TextUtils.isEmpty(this.mobileNetworkCode)) {
			liCarrierId = this.mobileCountryCode + this.mobileNetworkCode;
			try {
				carrier_id = Integer.parseInt(liCarrierId);
			} catch (Exception ex) {
				CommonUtils.debugLog("parseInt " + ex.toString());
			}
		}
		mobl.put("carrier_id", carrier_id);
		mobl.put("wireless_network_type", this.networkType);

		mobl.put("for_advertising_id", CommonUtils.deviceId);

		JSONObject mobileApp = new JSONObject();
		mobileApp.put("app_bundle_id", DeviceInfo.getInstance().packageName);
		mobileApp.put("first_launch", this.firstLaunch);
		mobl.put("mobile_app", mobileApp);

		req.put("mobile", mobl);

		this.requestJson = req;
		return req.toString();
	}

  
  /**
   * Posts the JSON body with a 60 s connect timeout and a 30 s read timeout. A non-200 status, a
   * missing status line or any exception, including one from buildRequestJson, returns the shared
   * errorResponse.
   */
  private AdResponse sendRequest()
  {
    AdResponse adResponse = null;
    // The start time is recorded before any work; the end time is recorded only once a body has
    // been read and wrapped.
    PlaybackState.requestStartTime = System.currentTimeMillis();

    HttpResponse r = null;
    String respStr = "";
    BasicHttpParams httpParams = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
    HttpConnectionParams.setSoTimeout(httpParams, 30000);
    HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
    try {
      DefaultHttpClient client = new DefaultHttpClient(httpParams);
      HttpPost post = new HttpPost(DeviceInfo.bidUrl);
      post.setHeader("User-Agent", DeviceInfo.getInstance().userAgent);
      String reqStr = buildRequestJson();
      CommonUtils.debugLog("PostContent " + reqStr);
      StringEntity se = new StringEntity(reqStr, "utf-8");
      post.setEntity(se);

      r = client.execute(post);
      int statusCode;
		boolean is200;
		StatusLine line = r.getStatusLine();
		if (line == null) {
			is200 = false;
		} else {
			statusCode = line.getStatusCode();
			switch (statusCode) {
			case 200:
				is200 = true;
				break;
			default:
				is200 = false;
			}
		}
		// A non-200 reply, like an exception, returns the shared error response.
		if (is200 == false) {
			CommonUtils.debugLog("r.getStatusLine() " + r.getStatusLine());
			return errorResponse;
		} else {

			respStr = EntityUtils.toString(r.getEntity(), "utf-8");
		}
    }catch (Exception ex){
    	CommonUtils.debugLog("doPostRequest " + ex.toString());
    	return errorResponse;
    }
    
    // The reply's headers go to AdResponse together with the body, which was decoded as UTF-8.
    Header[] headers = null;
    if (r != null) {
      headers = r.getAllHeaders();
    }
    adResponse = new AdResponse(respStr, headers);
    PlaybackState.requestEndTime = System.currentTimeMillis();
    return adResponse;
  }
  

  @Override
  protected final void onPostExecute(Object o) {
	  // A null result means doInBackground found no connection. A null or failed result goes to
	  // onRequestFailed; a collected callback receives nothing.
	  AdResponse result = (AdResponse) o;
	  if (result==null) {
	        CommonUtils.debugLog("check for invalid responses");
	        notifyCallback();
	   }else if(result.failed){
		   CommonUtils.debugLog("result.isHttpError()");
		   notifyCallback();
	   }else{		   		
		   AdRequestCallback callback = this.callbackRef.get();
		    if(callback != null){
		    	callback.onResponseReceived(result);
		    }
	   }
	  
	
  }

  @Override
  protected final Object doInBackground(Object... params)
  {
    // A collected context counts as offline, as does an active network that is neither connected
    // nor connecting. Either case returns null instead of sending.
    boolean connected = false;
    Context context = contextRef.get();
    if (context != null)
    {
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting()))
        connected = true;
    }
    
    if (!connected) {
    	CommonUtils.debugLog("getString(RR.string.no_connectivity)");
      return null;
    }
    
    return sendRequest();
  }

}
