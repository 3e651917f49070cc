package com.nordaza.statservice;

import android.content.Context;
import android.text.TextUtils;

import com.nordaza.CrashHandler;
import com.nordaza.EventRecord;
import com.nordaza.NetworkInfoHelper;
import com.nordaza.SessionState;
import com.nordaza.StatContext;
import com.nordaza.StatLifecycleListener;
import com.nordaza.StatServiceImpl;

public class StatService
{
	public static StatServiceImpl sStatServiceImpl = new StatServiceImpl();

	public static void startStatService(Context context, String appkey, String customerId, String installChannel) {
		StatConfig.setAppKey(appkey);
		StatConfig.setCustomorId(customerId);
		StatConfig.setInstallChannel(installChannel);
		// The three setters run before this check, so their values are kept even when the context
		// is null and start is abandoned.
		if (context == null) {
			StatContext.logError("context is null");
			return;
		}
		StatContext.setContext(context);
		// Network lookups and SessionState.getInstance() run before SessionState.initialize, warming
		// these values ahead of session setup.
		NetworkInfoHelper.getNetworkTypeName();
		NetworkInfoHelper.getWifiSsid();
		SessionState.getInstance();
		SessionState.initialize(context);
		CrashHandler.getInstance(context);
		StatServiceImpl.start(context);
	}

	public static void trackBeginPage(Context context, String pageName) {
		if (context != null && !TextUtils.isEmpty(pageName)) {
			SessionState.getInstance().recordViewPageStart(context, pageName, 1);
			return;
		}
		StatContext.logError("context or page name is null");
	}

	public static void trackEndPage(Context context, String pageName) {
		if (context != null && !TextUtils.isEmpty(pageName)) {
			SessionState.getInstance().recordViewPageEnd(context, pageName);
			return;
		}
		StatContext.logError("context or page name is null");
	}

	public static void onResume(Context context) {
		if (context == null) {
			StatContext.logError("context is null");
			return;
		}
		// The page name is the context's class name, so an activity calling this gets its fully
		// qualified class name as the page.
		SessionState.getInstance().recordViewPageStart(context, context.getClass().getName(), 1);
		StatServiceImpl.start(context);
	}

	public static void onPause(Context context) {
		if (context == null) {
			StatContext.logError("context is null");
			return;
		}
		// lastEventTime is stamped before recordCurrentPageEnd() so that call sees the current pause moment.
		SessionState.getInstance().lastEventTime = System.currentTimeMillis();
		SessionState.getInstance().recordCurrentPageEnd(context);
	}

	public static void trackCustomEvent(Context context, String category, String action, String label, int value) {
		if (context != null) {
			// Category must be non-empty; action and label may be empty strings but not null. A
			// null context drops the event without logging.
			if (!TextUtils.isEmpty(category) && action != null && label != null) {
				SessionState state = SessionState.getInstance();
				EventRecord event = new EventRecord();
				event.timestamp = System.currentTimeMillis();
				event.category = category;
				event.action = action;
				event.label = label;
				event.value = value;
				event.networkType = NetworkInfoHelper.getNetworkTypeName();
				event.ssid = NetworkInfoHelper.getWifiSsid();
				SessionState.beans.add(event);
				// Each registered listener's onPause is called once per event, after the record
				// has been added.
				for (StatLifecycleListener listener : state.observers) {
					listener.onPause();
				}
				// Persisting is scheduled rather than done inline, so this call returns without
				// writing the record itself.
				state.scheduleSave();
				return;
			}
			StatContext.logError("eventID is null or args is null");
		}
	}
}
