/*
 * Builds and sends ad tracking reports as HTTP GET requests through TaskRunner. Each report method
 * fills pendingUrls from the AdResponse with an event type and the static play metrics, then calls
 * execute(), whose doInBackground sends every URL. A URL that fails on the network joins
 * ReportStore's set and is saved after a delay. reportLastReport resends that stored set and
 * removes each URL that now succeeds. playTime, state and the timing fields are static, so every
 * instance reports the same values.
 */
package com.nordaza;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class PlaybackState extends TaskRunner<Void, Integer, Void> {

	public PlaybackState(AdResponse adResponse) {
		this.adResponse = adResponse;
	}

	public AdResponse adResponse = null;

	/**
	 * The playback position in seconds that the video window last saved; static, so every report
	 * sends it as its play time.
	 */
	public static int playTime = 0;

	public List<String> pendingUrls = null;
	private boolean resend = false;

	/**
	 * Empty URLs are skipped. Each URL gets up to three tries, stopping at the first 200, and ret
	 * keeps the last outcome. For example, tries returning 100, 400, 100 leave 100, so the URL is
	 * stored for resending.
	 */
	private Void sendPendingReports() {
		if (pendingUrls != null) {
			Iterator<String> reportUrls = pendingUrls.iterator();
			while (true) {
				if (!reportUrls.hasNext())
					return null;
				String reportUrl = reportUrls.next();
				if (TextUtils.isEmpty(reportUrl)) {
					continue;
				}
				int ret = 0;
				for (int i = 0; i < 3; i++) {
					ret = doGetRequest(reportUrl);
					if (ret == 200) {
						break;
					}
				}

				// 缓存需要重发的数据
				if (ret == 100) {
					ReportStore store = ReportStore.getInstance();
					// Locked because saveTask copies this set on the main thread.
					synchronized (store.pendingReports) {
						store.pendingReports.add(reportUrl);
					}
					// Created on the main looper, so saveTask and its SharedPreferences write run
					// on the main thread.
					if (store.handler == null) {
						store.handler = new Handler(Looper.getMainLooper());
					}
					store.handler.removeCallbacks(store.saveTask);
					store.handler.postDelayed(store.saveTask, 3000L);
					CommonUtils.debugLog("发送失败保存本条发送数据" + reportUrl);
				} else if (ret == 400) {
					CommonUtils.debugLog("发送失败，因为是服务器错误，所以不保存");
				}

				// 如果上次发送缓存队列中包含本条，删除本条
				if (resend && ret == 200) {
					ReportStore store = ReportStore.getInstance();
					if (store.pendingReports.contains(reportUrl)) {
						store.pendingReports.remove(reportUrl);
					}
					CommonUtils.debugLog("report last record success");
				}
			}
		}
		return null;
	}

	public static long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	public static int getPlayCount() {
		return CommonUtils.playCount;
	}

	/** The last playback state the video window set. */
	public static int state = 0;

	public static long requestStartTime = 0;
	public static long requestEndTime = 0;
	public static long loadStartTime = 0;
	public static long loadEndTime = 0;

	/**
	 * Subtracts the start stamp from the end stamp and clamps the result at 0, then casts it to
	 * int. For example, a start of 1500 and an end of 1200 gives 0.
	 */
	public static int getRequestDuration() {
		long diff = requestEndTime - requestStartTime;
		if (diff < 0) {
			diff = 0;
		}
		return (int) diff;
	}

	public static int getLoadDuration() {
		long diff = loadEndTime - loadStartTime;
		if (diff < 0) {
			diff = 0;
		}
		return (int) diff;
	}

	/**
	 * Both overloads pass the event type, playTime, the current time in seconds, the play count
	 * and both durations as strings to getActionUrls. They return null when there is no
	 * AdResponse.
	 */
	public List<String> reportUrls(int actionType) {
		List<String> reportUrls = null;
		if (this.adResponse != null) {
			reportUrls = this.adResponse.getActionUrls(actionType + "", playTime
					+ "", String.valueOf(System.currentTimeMillis() / 1000),
					getPlayCount() + "", getRequestDuration() + "",
					getLoadDuration() + "");
		}
		return reportUrls;
	}

	public List<String> reportUrls(String eventType) {
		List<String> reportUrls = null;
		if (this.adResponse != null) {
			reportUrls = this.adResponse.getActionUrls(eventType, playTime + "",
					String.valueOf(System.currentTimeMillis() / 1000),
					getPlayCount() + "", getRequestDuration() + "",
					getLoadDuration() + "");
		}
		return reportUrls;
	}

	/**
	 * Event type 5 selects the image exposure URLs. Without an AdResponse, pendingUrls is null and
	 * the run sends nothing.
	 */
	public final void reportThirdImpression() {
		int eventType = 5;
		if (this.adResponse != null) {
			this.pendingUrls = this.adResponse.getImageExposureUrls(eventType
					+ "", playTime + "",
					String.valueOf(System.currentTimeMillis() / 1000),
					getPlayCount() + "", getRequestDuration() + "",
					getLoadDuration() + "");
		} else {
			this.pendingUrls = null;
		}
		execute();
		CommonUtils.debugLog(" reportThirdImpression " + this.pendingUrls);
	}

	/**
	 * Event type 6 selects the image click URLs, with the same null handling as the impression
	 * report.
	 */
	public final void reportThirdClick() {
		int eventType = 6;
		if (this.adResponse != null) {
			this.pendingUrls = this.adResponse.getImageClickUrls(eventType + "",
					playTime + "",
					String.valueOf(System.currentTimeMillis() / 1000),
					getPlayCount() + "", getRequestDuration() + "",
					getLoadDuration() + "");
		} else {
			this.pendingUrls = null;
		}
		execute();
	}

	/**
	 * Copies the stored set into a new list, so URLs added to the set during sending do not change
	 * what this pass iterates. resend stays true for this instance from then on.
	 */
	public final void reportLastReport() {
		CommonUtils.debugLog("reportLastReport!");
		resend = true;
		this.pendingUrls = new ArrayList<String>();
		Set<String> reports = ReportStore.getInstance().pendingReports;
		for (String item : reports) {
			pendingUrls.add(item);
		}
		execute();
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return sendPendingReports();
	}

	// 返回 200 成功，400 服务器错误，100 网络异常
	private int doGetRequest(String url) {
		CommonUtils.debugLog("report url " + url
				+ (resend ? "(上次发送失败本次重发)" : ""));
		try {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 1 * 60 * 1000);
			HttpConnectionParams.setSoTimeout(params, 30 * 1000);
			params.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			DefaultHttpClient client = new DefaultHttpClient(params);
			HttpGet getRequest = new HttpGet(url);
			getRequest.setHeader("User-Agent", DeviceInfo.getInstance().userAgent); 
			HttpResponse resp = client.execute(getRequest);
			// Only the status line is read after this, so the connection is released here.
			client.getConnectionManager().shutdown();
			int rc;
			StatusLine status;
			rc = (((status = resp.getStatusLine()) == null) ? 0 : status
					.getStatusCode());
			boolean success = false;
			switch (rc) {
			case 200:
				success = true;
				break;
			}
			if (!success) {
				CommonUtils.debugLog("doGetRequest httperror"
						+ resp.getStatusLine());
				return 400;
			}
			CommonUtils.debugLog("report success!");
			return 200;
		} catch (Exception e) {
			CommonUtils.debugLog("doGetRequest " + e.toString());
		}
		return 100;
	}

}
