/*
 * Fetches an APK for an ad through DownloadManager and reports the outcome to a LoadCallback. The
 * ad and url fields must be set before start. A file already saved under the name derived from the
 * URL is reported as a success without downloading; otherwise the result arrives later through
 * onDownloadNotify.
 */
package com.nordaza;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public final class ApkLoader implements DownloadManager.DownloadListener {
	public String url = "";
	public AdResponse.AdItem ad = null;
	private LoadCallback listener = null;
	private DownloadResult result;
	private String fileName = "";
	private String apkPath;
	/**
	 * Copied into result.code by start; nothing in this class changes it.
	 */
	private int progress = 100;

	@SuppressWarnings("unused")
	private ApkLoader() {

	}
	
	public ApkLoader(Context context, LoadCallback listener) {
		this.listener = listener;
	}

	/**
	 * State 100 goes to onSuccess and any other state to onFailure; without a callback the result
	 * is dropped.
	 */
	private void notifyListener(DownloadResult result) {
		if (listener != null) {
			if (result.state == 100) {
				listener.onSuccess(result);
			} else {
				listener.onFailure(result);
			}
		}
	}

	public void start() {
		result = new DownloadResult();
		result.code = progress;
		if (ad == null) {
			result.state = 101;
			notifyListener(result);
			return;
		}
		Uri uri = Uri.parse(url);
		// The same URL path always gives the same name, which lets the fileExists check below find
		// an earlier download.
		fileName = uri.getPath().hashCode() + ".apk";

		apkPath = CommonUtils.getVideoRootPath() + File.separator + fileName;
		CommonUtils.debugLog("apk path = " + apkPath);

		Boolean cached = CommonUtils.fileExists(apkPath);// 缓存策略
		if (cached) {
			result.state = 100;
			result.filePath = apkPath;
			result.finished = true;
			CommonUtils.debugLog("exist apk path = " + apkPath);
			notifyListener(result);
			return;
		}

		CommonUtils.showToast(CommonUtils.appContext, "开始下载");
		DownloadManager.getInstance().startDownload(this, url, fileName);
	}

	@Override
	public void onDownloadNotify(String url, Object arg) {
		CommonUtils.debugLog("下载资源任务：onDownloadNotify " + url + " " + arg);
		if (arg instanceof Boolean) {
			Boolean succeeded = (Boolean) arg;
			if (succeeded) {
				// 下载成功
				if (result != null) {
					CommonUtils.debugLog("下载Apk任务完成");
					result.state = 100;
					result.filePath = CommonUtils.getVideoRootPath()
							+ File.separator + fileName;
					notifyListener(result);
				}
			} else {
				if (result != null) {
					result.state = 101;
					notifyListener(result);
				}
			}
		}
	}

}
