/*
 * Fetches an ad's PNG image into the video root directory and tells a ResultCallback when the file
 * is ready. download() names the file from the hash of the URL path. If that file already exists,
 * it reports at once; otherwise it hands the job to the shared DownloadManager, whose later
 * onDownloadNotify call sets the path and status. The callback fires only for status 100, so it
 * never hears of a failure.
 */
package com.nordaza;

import java.io.File;
import java.net.URI;

public final class PictureDownloadTask implements DownloadManager.DownloadListener {

	public PictureDownloadTask(ResultCallback listener) {
		this.listener = listener;
	}

	private ResultCallback listener = null;
	private String fileName = "";
	public String url = "";
	public AdResponse.AdItem ad = null;

	private void notifyListener(DataEvent event) {
		if (this.listener != null) {
			if (event.status == 100)
				this.listener.onResult(event);
		}
	}

	public final void start() {
		download();
	}

	private DataEvent result = null;

	// 下载png图片，无重试
	private DataEvent download() {
		result = new DataEvent();
		// With no ad, the status is 101 and no callback fires.
		if (this.ad == null) {
			result.status = 101;
			return result;
		}
		try {
			String urlPath = new URI(this.url).getPath();
			int i = urlPath.hashCode();
			// Only the URL path is hashed, so URLs that differ only in their query string share
			// one file. A path hashing to n, which may be negative, gives the name n.png.
			this.fileName = (i + ".png");
			String dir = CommonUtils.getVideoRootPath();
			String pngFilePath = dir + File.separator + this.fileName;
			CommonUtils.debugLog("png path = " + pngFilePath);
			if (CommonUtils.fileExists(pngFilePath)) {
				result.status = 100;
				result.path = pngFilePath;
				CommonUtils.debugLog("exist png path = " + pngFilePath);
				notifyListener(result);
				return result;
			}
			// 发起下载, 下载完成后会调用onDownloadNotify
			DownloadManager.getInstance().startDownload(this, this.url,
					this.fileName);	
		} catch (Exception e) {
			// A malformed URL or any other exception sets status 101.
			e.printStackTrace();
			CommonUtils.debugLog(e.toString());
			if (result != null) {
				result.status = 101;
			}
			notifyListener(result);
		}
		return result;
	}

	@Override
	public final void onDownloadNotify(String name, Object value) {
		// 下载结束后会调用到这里
		CommonUtils.debugLog("onDownloadNotify " + name + " "
				+ value);
		// Only a Boolean value is read as the outcome; any other value is ignored.
		if (value instanceof Boolean) {
			Boolean success = (Boolean) value;
			if (result != null) {
				if (success) {
					result.status = 100;
					result.path = CommonUtils.getVideoRootPath() + File.separator + fileName;	
				} else if (result != null) {
					result.status = 101;
				}
				notifyListener(result);
			}
		}
		return;
	}

}
