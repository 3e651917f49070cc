/*
 * Places a video ad view into a host app's layouts and manages its life cycle. Whichever of
 * createVideoView, addVideoAd or preloadAd runs with no controller clears every dispatcher
 * listener, collects device info and builds a VideoAdController. The VideoWindow is wired to that
 * controller and moved into the current layout. release detaches the window and drops both
 * objects; stop and finish then post a runnable that calls addVideoAd with the saved activity,
 * layout and listener, which rebuilds them.
 */
package com.nordaza;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nordaza.sdk.api.VideoAd;
import com.nordaza.sdk.api.VideoAdListener;
import com.nordaza.sdk.video.VideoWindow;

public final class VideoAdManager implements VideoAd {
	public VideoWindow videoWindow = null;
	public VideoAdController controller = null;
	Activity activity = null;
	RelativeLayout parentLayout = null;
	public RelativeLayout containerLayout = null;
	boolean recovering = false;
	ViewGroup parentView = null;
	Handler handler = new Handler(Looper.getMainLooper());
	public VideoAdListener listener = null;
	int adId = -1;
	public boolean fullVideoMode = false;

	/**
	 * Each call builds a new VideoWindow and points the controller at it, reusing an existing
	 * controller.
	 */
	public RelativeLayout createVideoView(final Activity activity, ViewGroup parent) {
		CommonUtils.debugLog("VideoFactory.createVideoView");
		this.parentView = parent;
		recovering = false;
		if (controller == null) {
			// Clears registrations for every event id across the dispatcher before the new
			// controller is built.
			EventDispatcher.getInstance().listeners.clear();
			DeviceInfo.getInstance().collect(activity);
			controller = new VideoAdController(activity, this);
		}

		videoWindow = new VideoWindow(activity, controller);

		controller.mVideoWindow = videoWindow;
		controller.mVideoWindow.setListeners(controller);
		controller.mVideoWindow.setVideoViewClickListener(controller);

		controller.mActivity = activity;
		return videoWindow;
	}

	// point out the videoAd view parent layout and run videoAd
	@Override
	public final void addVideoAd(final Activity activity, final RelativeLayout inLayout, VideoAdListener listener) {

		this.activity = activity;
		// the window leaves the layout it was last added to before that layout is forgotten
		if (parentLayout != null) {
			parentLayout.removeView(videoWindow);
		}
		this.parentLayout = inLayout;

		// Only a newly created window gets mode 2 and event 100; an existing window is just moved.
		if (videoWindow == null) {
			createVideoView(activity, inLayout);
			controller.setVideoMode(2);
			controller.handleEvent(100, null);
		}

		controller.mActivity = activity;

		// A View that already has a parent cannot be added elsewhere, so the window is detached
		// from both other layouts first.
		if (containerLayout != null) {
			containerLayout.removeView(videoWindow);
		}
		if ((parentView != null)) {
			parentView.removeView(videoWindow);
		}
		setListener(listener);

		inLayout.addView(videoWindow);
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void preloadAd(Activity activity, VideoAdListener listener) {

		// Same lazy controller setup as createVideoView but without a window; event 125 goes to
		// the controller.
		if (controller == null) {
			EventDispatcher.getInstance().listeners.clear();
			DeviceInfo.getInstance().collect(activity);
			controller = new VideoAdController(activity, this);
		}

		controller.mActivity = activity;
		setListener(listener);
		controller.handleEvent(125, null);
	}


	/**
	 * After finishing the activity, the posted runnable restores the play window and moves it from
	 * containerLayout back to parentView, which must already be set. A nested post runs the seek
	 * and the controller's activity update in a later message than the re-add.
	 */
	public final void finishActivity(final Activity activity) {
		if (activity == null) {
			return;
		}

		activity.finish();
		handler.post(new Runnable() {
			@Override
			public void run() {
				videoWindow.getVideoPlayWindow().restore();
				if (containerLayout != null) {
					containerLayout.removeView(videoWindow);
				}
				parentView.addView(videoWindow);
				recovering = false;
				CommonUtils.debugLog("recoverVideoView");
				handler.post(new Runnable() {
					@Override
					public void run() {
						videoWindow.seekToSavedPosition();
						Context ctx = videoWindow.getContext();
						if (ctx instanceof Activity) {
							controller.mActivity = (Activity) ctx;
						}
					}
				});
			}
		});
	}

	public final void release() {

		if (containerLayout != null) {
			containerLayout.removeView(videoWindow);
		}
		if (parentLayout != null) {
			parentLayout.removeView(videoWindow);
		}
		if ((parentView != null)) {
			parentView.removeView(videoWindow);
		}

		// Together with the null controller and window, this makes the next addVideoAd build a
		// fresh ad.
		CommonUtils.resetPlayCount();
		controller = null;
		videoWindow = null;
	}

	/**
	 * The ad closed in the full-screen activity: that activity finishes and a fresh ad goes back
	 * into the layout it was first added to.
	 */
	public final void stop(Activity activity) {
		activity.finish();
		release();
		// Posting defers the re-add to a later main-thread message, after finish() has been called
		// and release has run.
		handler.post(new ReattachAfterFullScreenClose(this));
	}

	/**
	 * The ad closed in its small window: a fresh ad goes back into the same layout.
	 */
	public final void finish() {
		release();
		handler.post(new ReattachAfterClose(this));
	}

	/**
	 * The closed ad's controller stops hearing the dispatcher.
	 */
	public final void unregister() {
		// Clears listeners for every event id, not only this ad's.
		EventDispatcher.getInstance().listeners.clear();
	}

	/**
	 * Kept on the manager so it survives release and is handed back by the reattach runnables;
	 * also copied to any current controller.
	 */
	public final void setListener(VideoAdListener videoadListener) {
		listener = videoadListener;
		if (controller != null) {
			controller.mAdListener = videoadListener;
		}
	}

	@Override
	public final void onPause() {
		if (controller != null) {
			// Does nothing before a controller exists; 114 and 115 are the pause and resume
			// signals the controller receives.
			controller.onVisibilityChanged(114);
		}
	}

	@Override
	public final void onResume() {
		if (controller != null) {
			controller.onVisibilityChanged(115);
		}
	}

	@Override
	public final void setId(int adId) {
		this.adId = adId;
	}

	/**
	 * Calls addVideoAd with the state the manager saved before release.
	 */
	static final class ReattachAfterFullScreenClose implements Runnable {

		private VideoAdManager manager;

		ReattachAfterFullScreenClose(VideoAdManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			manager.addVideoAd(manager.activity, manager.parentLayout,
					manager.listener);
			CommonUtils.debugLog("clickCloseVideoInFullActivity");
		}
	}

	static final class ReattachAfterClose implements Runnable {

		private VideoAdManager manager;

		ReattachAfterClose(VideoAdManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			manager.addVideoAd(manager.activity, manager.parentLayout, manager.listener);
			CommonUtils.debugLog("clickCloseVideo");
		}
	}
}
