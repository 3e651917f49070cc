/*
 * Gets a video ad ready to play by putting its video zip and its web template and resource zips on
 * disk. It unpacks them into a FULL or SCALE folder and reports the video file and page path to a
 * LoadCallback. start derives paths from hashes of the URL paths, reuses folders or zips found
 * under the root, and asks DownloadManager for the rest. Each download result updates three ready
 * flags; once all are true, an UnzipTask unpacks in the background and notifyVideoReady reports. A
 * logo is fetched alongside but never waited for.
 */
package com.nordaza;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public final class VideoResourceLoader implements DownloadManager.DownloadListener {

	private LoadCallback listener = null;
	private DownloadResult result = null;

	public AdResponse.AdItem ad = null;

	private int webTempHash;
	private int webResHash;
	private int videoHash;
	/**
	 * A zip flag is true once its zip is on disk or its folder is already unpacked; the unzip
	 * starts only when all three are true.
	 */
	private boolean videoZipReady = false;
	private boolean webTempReady = false;
	private boolean webResReady = false;
	private boolean videoFolderReady = false;
	private boolean webFolderReady = false;
	private boolean fullscreen = false;
	private String videoFolderPath; // <root>/FULL|SCALE/videoHash
	private String videoZipPath; // <root>/videoHash_video.zip
	private String videoZipName;
	private Uri videoUri;
	private String webDir; // <root>/FULL|SCALE/webTempHash_webResHash
	private String webTempZipName;
	private String webTempZipPath;
	private String webResZipName;
	private String webResZipPath;
	/**
	 * Static, so the size check below runs only for the first start in the process.
	 */
	private static boolean cacheCleaned = false;

	public VideoResourceLoader(Boolean fullscreen, LoadCallback listener) {
		this.listener = listener;
		this.fullscreen = fullscreen;
	}
	
	/**
	 * A failure clears the listener, so after the first failure no later result reaches the
	 * caller; successes leave it in place.
	 */
	protected void notifyListener(DownloadResult result) {
		if (listener != null) {
			if (result.state == 100) {
				listener.onSuccess(result);
			} else {
				listener.onFailure(result);
				// the first failure ends this load
				listener = null;
			}
		}
	}

	public void start() {
		// 计算出各个文件的路径和Hash
		result = new DownloadResult();
		// ad must be set before start; without it the caller gets one failure.
		if (ad == null) {
			result.state = 101;
			notifyListener(result);
			return;
		}
		// 清理缓存
		if (!cacheCleaned) {
			cacheCleaned = true;
			File file = new File(CommonUtils.getVideoRootPath());
			if (file.exists()) {
				long size = CommonUtils.getDirSizeMb(file);
				CommonUtils.debugLog("视频文件夹大小为 " + size + "mb ");
				// Above 200 MB the whole root is deleted, including zips, unpacked folders and
				// logos, so this start downloads everything again.
				if (size > 200) {
					CommonUtils.deleteFile(file);
					CommonUtils.debugLog("删除了整个文件夹 " + size + "mb ");
				}
			}
		}

		// 下载logo资源
		if (ad.logoPosition == 9) {
			CommonUtils.debugLog("无需下载logo ");
		} else {
			if (TextUtils.isEmpty(ad.logoUrl)) {
				CommonUtils.debugLog("logo_url为空");
			} else {
				String filePath = CommonUtils.getVideoRootPath()
						+ File.separator + ad.logoUrl.hashCode() + ".png";

				boolean logoFileLocal = CommonUtils.fileExists(filePath);
				if (!logoFileLocal) {
					CommonUtils.debugLog("不存在logo 需下载" + filePath);

					DownloadManager.getInstance().startDownload(this,
							ad.logoUrl, ad.logoUrl.hashCode() + ".png.temp");
				}
			}
		}


		loadVideoResource();
		loadWebResource();

		// With both folders unpacked there is nothing to download or unzip, so the result is
		// reported at once.
		if (webFolderReady && videoFolderReady) {
			notifyVideoReady();
			return;
		} else {
			// A lone folder is deleted because UnzipTask unpacks all three zips together and
			// rebuilds both folders.
			if (webFolderReady) {
				CommonUtils.deleteFileByPath(webDir);
			}
			if (videoFolderReady) {
				CommonUtils.deleteFileByPath(videoFolderPath);
			}
		}
		
		// When every zip is already on disk, no download callback will come, so the unzip must
		// start here; otherwise the last download result starts it.
		if (videoZipReady && webTempReady && webResReady) {
			new UnzipTask().execute();
		}
	}

	private void loadVideoResource(){
		// Only the URL path is hashed, so URLs that differ only in host or query share one zip and
		// one folder.
		videoUri = Uri.parse(ad.videoFile);
		videoHash = videoUri.getPath().hashCode();
		videoZipName = videoHash + "_video.zip";
		videoZipPath = CommonUtils.getVideoRootPath() + File.separator
				+ videoZipName;

		if(fullscreen){
			videoFolderPath = CommonUtils.getVideoRootPath() + File.separator + "FULL"
					+ File.separator + videoHash;
		}else{
			videoFolderPath = CommonUtils.getVideoRootPath() + File.separator + "SCALE"
					+ File.separator + videoHash;
		}

		// 看下是否存在解析过后的视频资源文件夹
		boolean videoFolderLocal = CommonUtils.fileExists(videoFolderPath);
		if (!videoFolderLocal) {
			videoFolderReady = false;

			CommonUtils.debugLog("不存在视频资源文件夹");

			boolean videoZiplocal = CommonUtils.fileExists(videoZipPath);
			if (videoZiplocal) {
				CommonUtils.debugLog("存在视频资源zip");
				videoZipReady = true;
			} else {
				videoZipReady = false;
				CommonUtils.debugLog("不存在视频zip，所以先进行下载 " + ad.videoFile);
				// The .temp suffix keeps an unfinished download from matching videoZipPath, which
				// the fileExists check above treats as a cached zip.
				DownloadManager.getInstance().startDownload(this, ad.videoFile,
						videoZipName + ".temp");
			}
		} else {
			videoFolderReady = true;
			videoZipReady = true;
		}		
		
	}
	
	private void loadWebResource(){
		// 下载模板、资源并解压缩
		webTempHash = Uri.parse(ad.webTemplate).getPath().hashCode();
		// Both hashes name the web folder, so a change to either URL leads to a new folder.
		webResHash = Uri.parse(ad.webResource).getPath().hashCode();

		webTempZipName = webTempHash + "_web_temp.zip";
		webTempZipPath = CommonUtils.getVideoRootPath() + File.separator
				+ webTempZipName;

		webResZipName = webResHash + "_web_res.zip";
		webResZipPath = CommonUtils.getVideoRootPath() + File.separator
				+ webResZipName;

		if(fullscreen){
			webDir = CommonUtils.getVideoRootPath() + File.separator + "FULL"
					+ File.separator + webTempHash + "_" + webResHash;

		}else{
			webDir = CommonUtils.getVideoRootPath() + File.separator + "SCALE"
					+ File.separator + webTempHash + "_" + webResHash;
		}

		boolean webFolderLocal = CommonUtils.fileExists(webDir);
		if (!webFolderLocal) {
			CommonUtils.debugLog("不存在模板和资源的文件夹");

			webFolderReady = false;

			boolean webTempZiplocal = CommonUtils.fileExists(webTempZipPath);
			if (webTempZiplocal) {
				CommonUtils.debugLog("存在WebTemp资源zip");
				webTempReady = true;
			} else {
				webTempReady = false;
				CommonUtils.debugLog("进行下载webTemp模板zip");
				DownloadManager.getInstance().startDownload(this,
						ad.webTemplate, webTempZipName + ".temp");
			}

			boolean webResZiplocal = CommonUtils.fileExists(webResZipPath);
			if (webResZiplocal) {
				CommonUtils.debugLog("存在WebRes资源zip");
				webResReady = true;
			} else {
				webResReady = false;
				CommonUtils.debugLog("进行下载WebRes资源");
				DownloadManager.getInstance().startDownload(this,
						ad.webResource, webResZipName + ".temp");
			}

		} else {
			webFolderReady = true;
			webTempReady = true;
			webResReady = true;
		}		
		
	}
	
	@Override
	public void onDownloadNotify(String url, Object arg) {
		CommonUtils.debugLog("下载资源任务：onDownloadNotify " + url + " " + arg);
		if (arg instanceof Boolean) {
			Boolean succeeded = (Boolean) arg;

			CommonUtils.debugLog("下载广告视频资源: " + url + " 任务result：" + succeeded);
			
			if(result != null){
				// 下载logo完成
				if (url.equals(ad.logoUrl)) {
					if (succeeded) {
						// Passes the .png.temp and .png suffixes so that the finished logo gets
						// the name start checks for.
						CommonUtils.renameFile(CommonUtils.getVideoRootPath()
								+ File.separator + ad.logoUrl.hashCode(),
								".png.temp", ".png");
					}
					// the logo is saved on its own; only the zips lead to the unzip
					return;
				}
				
				// A failed zip deletes its partial .temp file and reports failure. Since
				// notifyListener then drops the listener, failures of the other zips are not
				// reported again.
				if (url.equals(ad.webResource)) {
					if (succeeded) {
						// 去掉.temp
						CommonUtils.renameFile(webResZipPath, ".temp", "");
						webResReady = true;
					} else {
						CommonUtils.deleteFileByPath(webResZipPath + ".temp");
						webResReady = false;
						result.state = 101;
						notifyListener(result);
					}
				}

				if (url.equals(ad.webTemplate)) {
					if (succeeded) {
						// 去掉.temp
						CommonUtils.renameFile(webTempZipPath, ".temp", "");
						webTempReady = true;
					} else {
						CommonUtils.deleteFileByPath(webTempZipPath + ".temp");
						webTempReady = false;
						result.state = 101;
						notifyListener(result);
					}
				}

				if (url.equals(ad.videoFile)) {
					if (succeeded) {
						CommonUtils.renameFile(videoZipPath, ".temp", "");
						videoZipReady = true;
					} else {
						CommonUtils.deleteFileByPath(videoZipPath + ".temp");
						videoZipReady = false;
						result.state = 101;
						notifyListener(result);
					}
				}
			}
		}

		// Runs after every notification, so whichever download completes the set of three zips
		// starts the unzip.
		if (videoZipReady && webTempReady && webResReady) {
			new UnzipTask().execute();

		}
	}
	
	/**
	 * 解压缩zip文件任务
	 */
	final class UnzipTask extends AsyncTaskBase<Object, Void, Boolean> {
		private VideoResourceLoader owner = null;

		UnzipTask() {
			super();
			owner = VideoResourceLoader.this;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return unzip();
		}

		/**
		 * Returns false if any zip path was never computed; any Throwable from ZipUtils also gives
		 * false, which onPostExecute turns into a failure.
		 */
		private Boolean unzip() {
			try {
				if (TextUtils.isEmpty(owner.videoZipPath)
						|| TextUtils.isEmpty(owner.webTempZipPath)
						|| TextUtils.isEmpty(owner.webResZipPath))
					return false;
				ZipUtils.unzip(owner.videoZipPath, owner.videoFolderPath);
				// Both web zips unpack into the same webDir, the resource zip after the template.
				ZipUtils.unzip(owner.webTempZipPath, owner.webDir);
				ZipUtils.unzip(owner.webResZipPath, owner.webDir);
				return true;
			} catch (Throwable th) {
				CommonUtils.debugLog("解压出现异常 " + th.getStackTrace().toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Object arg) {
			Boolean result = (Boolean) arg;
			CommonUtils.debugLog("UnZipTask done ：" + result);

			if (result) {
				owner.notifyVideoReady();
			} else {
				owner.result.state = 101;
				owner.notifyListener(owner.result);
			}
		}
	}

	private void notifyVideoReady() {

		CommonUtils.debugLog("videoFolderPath" + videoFolderPath);

		// The first file name found in the video folder is taken as the video. For example,
		// root/FULL/h holding a.mp4 gives filePath root/FULL/h/a.mp4 and pagePath
		// webDir/android.html. When no name comes back, the caller gets a failure.
		String videoFileName = CommonUtils.getFirstFileName(videoFolderPath);

		if (videoFileName != null) {
			result.state = 100;
			result.filePath = videoFolderPath + File.separator + videoFileName;
			result.pagePath = webDir + File.separator + "android.html";
			notifyListener(result);
		} else {
			CommonUtils.debugLog(" videoFile is error");
			result.state = 101;
			notifyListener(result);
		}

	}

}
