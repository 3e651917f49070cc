/*
 * Keeps the single shared set of report URLs whose sending failed. saveTask writes a copy of it to
 * the private SharedPreferences file nordaza_video_file under the key report. PlaybackState adds
 * URLs to the set, creates the handler and posts saveTask.
 */
package com.nordaza;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public final class ReportStore {
	// 发送失败的报送地址
	public Set<String> pendingReports = new HashSet<String>();
	private static ReportStore INSTANCE = new ReportStore();

	public static ReportStore getInstance() {
		return INSTANCE;
	}

	public Handler handler = null;

	public Runnable saveTask = new Runnable() {
		@Override
		public final void run() {
			ReportStore store = ReportStore.this;
			// An empty set skips the write, so the stored copy keeps its previous contents.
			if (!store.pendingReports.isEmpty()) {
				Context context = CommonUtils.appContext;
				synchronized (store.pendingReports) {
					SharedPreferences sharedPreferences = context
							.getSharedPreferences("nordaza_video_file",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putStringSet("report", new HashSet<String>(store.pendingReports));
					// commit() writes synchronously on the thread running this task.
					editor.commit();
					CommonUtils.debugLog("保存发送失败的数据");
				}
			}
		}
	};
}
