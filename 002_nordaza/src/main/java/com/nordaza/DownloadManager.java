/*
 * Runs one download task per URL and passes each result to every listener waiting on that URL.
 * startDownload picks ApkDownloadTask for ApkLoader listeners and HttpDownloadTask otherwise,
 * starts it unless a task with that URL is listed, and registers the listener. When a task calls
 * onTaskFinished, it leaves tasks, and the listeners for its URL are removed and called with the
 * Boolean from isDone.
 */
package com.nordaza;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class DownloadManager {
	public interface DownloadListener {
		void onDownloadNotify(String url, Object arg);
	}

	private static DownloadManager instance = null;
	/**
	 * Listeners waiting per URL; an entry lives from the first registration until that URL's task
	 * finishes.
	 */
	private HashMap<String, List<DownloadListener>> listenersByUrl = new HashMap<String, List<DownloadListener>>();
	private List<Downloadable> tasks = new ArrayList<Downloadable>();
	private Object lock = new Object();

	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * The identity check keeps one entry per listener per URL, so a loader that asks twice for one
	 * URL is called back once.
	 */
	private void addListener(DownloadListener listener, String url) {
		synchronized (lock) {
			List<DownloadListener> listeners = listenersByUrl.get(url);
			if (listeners == null) {
				listeners = new ArrayList<DownloadListener>();
				listeners.add(listener);

				listenersByUrl.put(url, listeners);
			} else {
				for (DownloadListener l : listeners) {
					if (l == null)
						continue;
					if (l == listener) {
						return;
					}
				}
				
				listeners.add(listener);
			}
		}
	}

	/**
	 * Download from url to savePath. 
	 * The result will be notified through DownloadListener interface later.
	 */
	public void startDownload(DownloadListener listener, String url, String savePath) {
		if (listener == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
			CommonUtils.debugLog("add downloadtask is null");
			return;
		}

		Downloadable task;
		if(listener instanceof ApkLoader){
			task = new ApkDownloadTask(url, savePath);
		}else{
			task = new HttpDownloadTask(url, savePath);
		}
		
		// Only the URL decides a match, so a second request for a URL already in flight shares the
		// running task and its savePath, and the task built above goes unused.
		if (!DownloadManager.getInstance().isTaskRunning(url)) {
			CommonUtils.debugLog("开始下载  " + url);
			tasks.add(task);
			task.start();
		} else {
			CommonUtils.debugLog("已有相同的任务在下载中  " + url);
		}

		DownloadManager.getInstance().addListener(listener, url);
	}

	public void onTaskFinished(Downloadable task) {
		boolean result = task.isDone();
		if (result) {
			CommonUtils.debugLog("下载成功：" + task.getUrl());
		} else {
			CommonUtils.debugLog("下载失败：" + task.getUrl());
		}

		// Removing first means isTaskRunning is already false inside the callbacks, so a listener
		// can start the same URL again.
		removeTask(task);

		notifyListeners(task.getUrl(), result);
	}

	private boolean removeTask(Downloadable task) {
		synchronized (lock) {

			Iterator<Downloadable> iterator = tasks.iterator();
			while (iterator.hasNext()) {
				Downloadable task2 = iterator.next();
				if (task2 == task) {
					iterator.remove();
					return true;
				}
			}
		}

		return false;
	}

	public boolean isTaskRunning(String url) {
		if (TextUtils.isEmpty(url))
			return false;
		
		Iterator<Downloadable> iterator = tasks.iterator();
		while (iterator.hasNext()) {
			Downloadable task = iterator.next();
			if (task.getUrl().equals(url)) {
				return true;
			}
		}
		return false;
	}

	private void notifyListeners(String url, Object result) {
		synchronized (lock) {
			// taken out before the calls, so a listener added by a call waits for its own task
			List<DownloadListener> listeners = listenersByUrl.remove(url);
			if (listeners == null)
				return;
			for (DownloadListener l : listeners) {
				if (l != null) {
					l.onDownloadNotify(url, result);
				}
			}
		}
	}
}
