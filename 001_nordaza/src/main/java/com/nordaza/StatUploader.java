package com.nordaza;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.nordaza.statservice.StatConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传处理类
 * 
 */

public final class StatUploader implements StatLifecycleListener {

	private static StatUploader instance = new StatUploader();
	private static Object lock = new Object();

	
	public static StatUploader getInstance() {
		return instance;
	}
	private StatUploader() {
		SessionState  sessionState = SessionState.getInstance();
		if (!sessionState.observers.contains(this))
			sessionState.observers.add(this);
	}

	@Override
	public void onStart() {
		scheduleUpload();
	}
	@Override
	public void onResume() {
		if (StatContext.shouldUploadInstantly()) {
			scheduleUpload();
		}
	}

	@Override
	public void onPause() {
		if (StatContext.shouldUploadInstantly()) {
			scheduleUpload();
		}
	}
	private void scheduleUpload() {
		scheduleUpload(5000);
	}
	private void scheduleUpload(int delay) {
		
		if(!StatConfig.sIsActivityStat){
			StatContext.logError( "StatSevice is disable!");
			return;
		}
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.removeCallbacks(uploadTask);
		handler.postDelayed(uploadTask, delay);
		StatContext.logDebug( "PostUploadData postDelayed");
		
	}
	private Handler handler = null;
	private Runnable uploadTask = new Runnable() {
		@Override
		public void run() {
			uploadData();
		}
	};
	public static void uploadData(){
		StatContext.logDebug( "HttpManager.asyncUploadData ");
		SessionState.getInstance();
		boolean hasData = SessionState.hasPendingData();
		if (!hasData) {

			StatContext.logDebug( "StatModel no Data");
			return;
		}

		UploadTask uploadTask = new UploadTask();
		uploadTask.context = StatContext.getContext();
		synchronized (lock) {
			uploadTask.events.addAll(SessionState.getBeans());
			SessionState.getBeans().clear();
			uploadTask.pages.addAll(SessionState.getViews());
			SessionState.getViews().clear();
			uploadTask.crashes.addAll(SessionState.getCrashes());
			SessionState.getCrashes().clear();
		}
		// a task may only be started once
		Integer[] params = new Integer[0];
		if (uploadTask.status != StatAsyncTask.Status.PENDING) {
			switch (uploadTask.status) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task: the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
				default:
					break;
			}
		}
		uploadTask.status = StatAsyncTask.Status.RUNNING;
		uploadTask.worker.args = params;
		StatAsyncTask.executor.execute(uploadTask.future);

	}
	static final class UploadTask extends StatAsyncTask<Integer, Integer, Boolean> {
		
		/** Used for send **/
		List<EventRecord> events = new ArrayList<EventRecord>();
		List<PageRecord> pages = new LinkedList<PageRecord>();
		List<CrashRecord> crashes = new LinkedList<CrashRecord>();

		private UploadTask() {
		}
	
		@Override
		public final Object doInBackground(Object... uploadBuffer) {
			for (int i = 0; i < StatConfig.sTryCounts; ++i) {
				HttpResponse response = StatUploader.post(
						StatConfig.sUploadUrl, buildPayload());
				int statusCode = 0;
				if (response != null) {
					statusCode = response.getStatusLine().getStatusCode();
				}
				StatContext.logDebug( "AsyncTaskUploadData " + statusCode);
				if (HttpStatus.SC_OK == statusCode) {
					return true;
				}
			}
			return false;
		}

		@Override
		public final void onPostExecute(Object value) {
			Boolean result = (Boolean) value;
			if (!result) {
				synchronized (lock) {
				SessionState.getBeans().addAll(this.events);
				SessionState.getViews().addAll(this.pages);
				SessionState.getCrashes().addAll(this.crashes);
				this.events.clear();
				this.pages.clear();
				this.crashes.clear();
				}
				return;
			}
			if (this.crashes.size() > 0) {
				for (CrashRecord crash : this.crashes) {
					LogFileManager.getInstance(context).deleteFile(crash.logFilePath);
					StatContext.logInfo("delete " + crash.logFilePath);
				}
				return;
			}
		}

		 private String buildPayload() {
			String payload = "" ;
			try {
				JSONObject formatedData = new SafeJsonObject();
				JSONObject commons = new SafeJsonObject();
				formatedData.put("commons", commons);

				commons.put("tpt", "mobile");
				commons.put("v", 1);
				commons.put("tid", StatConfig.getAppkey(context));

				long st = System.currentTimeMillis();
				commons.put("st", st / 1000);
				String strst = String.valueOf(st);
				commons.put("z", strst.substring(strst.length() - 6));
				int hashedId = NetworkInfoHelper.getAndroidId(context).hashCode();
				commons.put("cid", hashedId < 0 ? -hashedId: hashedId);

				commons.put("uid", StatConfig.getCustomerId(context));
				commons.put("an", StatContext.getAppName(context));
				commons.put("aid", context.getPackageName());
				commons.put("av", StatContext.getAppVersionName(context));

				commons.put("aiid", StatConfig.getInstallChannel(context));
				commons.put("mac", NetworkInfoHelper.getMacAddress(context));
				commons.put("mac5",
						NetworkInfoHelper.getMacAddressMd5(context));

				commons.put("imei", NetworkInfoHelper.getDeviceId());
				commons.put("andid", NetworkInfoHelper.getAndroidId(context));

				commons.put("mo", "android");
				commons.put("mov", android.os.Build.VERSION.SDK);
				commons.put("mdm", android.os.Build.MODEL);
				commons.put("op", NetworkInfoHelper.getOperatorName());
				commons.put("sr", StatContext.getScreenResolution());
				commons.put("ul", StatContext.getLanguage());

				
				Location l= StatContext.getLastKnownLocation(context);
				if (l!=null){
					double longitude=l.getLongitude();
					double latitude=l.getLatitude();
					commons.put("coo", latitude+","+longitude);
				}
				
				commons.put("bv", StatConfig.VERSION);

				int dataCount = 0;
				JSONArray data = new JSONArray();
				formatedData.putOpt("data", data);

				synchronized (events) {
					for (int i = 0; i < events.size(); ++i) {
						JSONObject item = new SafeJsonObject();
						EventRecord ec = events.get(i);
						item.put("t", "event");
						item.put("rt", ec.timestamp / 1000 + "");
						item.put("ec", ec.category);
						item.put("ea", ec.action);
						item.put("el", ec.label);
						item.put("ev", (float) ec.value);
						item.put("nt", ec.networkType);
						item.put("ssid", ec.ssid);

						data.put(dataCount++, item);
					}
				}

				synchronized (pages) {
					for (int i = 0; i < pages.size(); ++i) {
						JSONObject item = new SafeJsonObject();
						PageRecord pg = pages.get(i);

						if (pg.type == 2) {
							item.put("t", "pageexit");
						} else {
							item.put("t", "pageview");
						}
						item.put("dt", pg.pageName);
						item.put("rt", pg.timestamp / 1000);
						item.put("nt", pg.networkType);
						item.put("ssid", pg.ssid);
						if (pg.type == 4) { // boot record
							item.put("boot", 1);
						} else if (pg.type == 3) {
							item.put("session", 1);
						}

						data.put(dataCount++, item);

					}
				}
						
				synchronized (crashes) {
					for (int i = 0; i < crashes.size(); ++i) {
						JSONObject item = new SafeJsonObject();
						CrashRecord crash = crashes.get(i);
						String crashString = LogFileManager.getInstance(context).readFile(crash.logFilePath);
						
				
						item.put("t", "crash");
						item.put("ec", "_crash");
						item.put("ea", "_crash");
						item.put("caid", 90001);
						item.put("en", crash.reason.split("\\:")[0]);
						Map<String, String> map = new HashMap<String, String>();
						map.put("reason", crash.reason);
						map.put("CallStackSymbols", crashString);
						JSONObject json = new JSONObject(map);
						item.put("ed", json.toString());
						item.put("rt", crash.time / 1000);
						item.put("ssid", crash.ssid);
						item.put("nt", crash.network);

						data.put(dataCount++, item);
					}
				}
				payload = formatedData.toString();
			} catch (Exception e) {
				e.printStackTrace();
				StatContext.logError( e.toString());
			}
			StatContext.logInfo("上传的内容为: \n" + payload);
			return payload;
		}
	}

	static public HttpResponse post(String serverUrl, String data) {
		HttpResponse httpResponse = null;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		
		try {
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(serverUrl);
			httpPost.setEntity(new StringEntity(data, "utf-8"));
			httpResponse = httpClient.execute(httpPost);
			// Only the status line is read after this, so the connection is released here.
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			
			StatContext.logDebug( "HttpResponse.doHttpPost--- "  + e.toString());
			e.printStackTrace();

		}
		return httpResponse;
	}

}
