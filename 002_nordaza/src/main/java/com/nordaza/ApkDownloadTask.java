/*
 * Downloads an APK through the system DownloadManager and reports its end to the shared
 * com.nordaza.DownloadManager. start() enqueues the request and registers two receivers.
 * CompleteReceiver queries this task's downloadId whenever any download completes and calls
 * setFinished, which unregisters both receivers and hands the task back to the shared manager.
 * ClickReceiver opens the system downloads screen when a download notification is tapped. The
 * context comes from CommonUtils.appContext at construction; if it is null, start() does nothing.
 */
package com.nordaza;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

// APP下载
public final class ApkDownloadTask implements Downloadable {

	public ApkDownloadTask(String url, String fileName) {
		this.apkUrl = url;
		this.fileName = fileName;
		this.context = CommonUtils.appContext;
	}

	private String apkUrl;
	private String fileName;
	private boolean finished = false;
	private Context context = null;
	private CompleteReceiver completeReceiver = null;
	private ClickReceiver clickReceiver = null;

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * this may run at most once after each start().
	 */
	private void setFinished(Boolean success) {
		this.finished = success;
		// the download is over, so its receivers go
		context.unregisterReceiver(completeReceiver);
		context.unregisterReceiver(clickReceiver);
		com.nordaza.DownloadManager.getInstance().onTaskFinished(this);
	}

	@Override
	public final String getUrl() {
		return this.apkUrl;
	}

	@Override
	public final Boolean isDone() {
		return this.finished;
	}
	
	/**
	 * Stays -1 until enqueue returns. CompleteReceiver filters its query by this id, so a
	 * broadcast about another download still checks this task's own row.
	 */
	private long downloadId = -1;

	@Override
	public final void start() {
		if (context != null) {
			DownloadManager downloadManager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(this.apkUrl));
			// Saves into the SVideo subfolder of the app's external files directory, under the
			// given file name.
			request.setDestinationInExternalFilesDir(context, "SVideo",
					this.fileName);
			request.allowScanningByMediaScanner();
			// The bitwise OR of the two flags lets the download use either mobile data or Wi-Fi.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|
					DownloadManager.Request.NETWORK_WIFI);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setTitle("安装包.apk");
			request.setDescription("apk下载");
			request.setMimeType("application/vnd.android.package-archive");
			completeReceiver = new CompleteReceiver();
			clickReceiver = new ClickReceiver();
			// New receivers on every start, until the task finishes. A completion broadcast for any
			// download reaches CompleteReceiver, which checks this task's own downloadId.
			context.registerReceiver(completeReceiver,
					new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			context.registerReceiver(clickReceiver, new IntentFilter(
					DownloadManager.ACTION_NOTIFICATION_CLICKED));	
			CommonUtils.debugLog("DOWNLOAd apk " + this.apkUrl);
			// The receivers are registered before enqueue, so a completion broadcast cannot arrive
			// before they are in place.
			downloadId = downloadManager.enqueue(request);
			CommonUtils.debugLog("开始下载！");
		}
	}

	final class CompleteReceiver extends BroadcastReceiver {
		private ApkDownloadTask owner;

		CompleteReceiver() {
			this.owner = ApkDownloadTask.this;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			long downloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			CommonUtils.debugLog("DownloadCompleteReceiver " + downloadId);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(new long[] { owner.downloadId });
			DownloadManager dm = (DownloadManager) owner.context.getSystemService(
					Context.DOWNLOAD_SERVICE);
			Cursor cursor = dm.query(query);
			if (cursor == null || !cursor.moveToFirst()) {
				CommonUtils.debugLog("Download task cancel");
				if (cursor != null) {
					cursor.close();
				}
				owner.setFinished(false);
				return;
			}
			int status = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			case DownloadManager.STATUS_SUCCESSFUL:
				CommonUtils.debugLog("Download app STATUS_SUCCESSFUL");
				if (cursor.moveToFirst()) {
					cursor.close();
					owner.setFinished(true);
				}
				break;
			case DownloadManager.STATUS_FAILED:
				CommonUtils.debugLog("Download app STATUS_FAILED");
				owner.setFinished(false);
				// The failed entry is removed from the system download list only after the owner
				// has been finished.
				dm.remove(new long[] { owner.downloadId });
				break;
			}
			cursor.close();
		}
	}

	final class ClickReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// 列出所有下载
			CommonUtils.debugLog("DownloadClickReceiver");
			String action = intent.getAction();
			if (action == DownloadManager.ACTION_NOTIFICATION_CLICKED
					&& context != null) {
				// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
				// activity.
				Intent intent2 = new Intent(
						DownloadManager.ACTION_VIEW_DOWNLOADS)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent2);
			}
			return;
		}
	}

}
