package com.nordaza;

final class VideoAdManager$2 implements Runnable {

	private VideoAdManager manager;

	VideoAdManager$2(VideoAdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.addVideoAd(manager.activity, manager.parentLayout,
				manager.listener);
		CommonUtils.debugLog("clickCloseVideoInFullActivity");
	}
}
