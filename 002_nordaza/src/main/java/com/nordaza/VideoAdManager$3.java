package com.nordaza;

final class VideoAdManager$3 implements Runnable {

  private VideoAdManager manager;

  VideoAdManager$3(VideoAdManager manager) {
    this.manager = manager;
  }

  @Override
  public void run() {
    // Reattaches the video to the layout it was first added to.
    manager.addVideoAd(manager.activity, manager.parentLayout, manager.listener);
    CommonUtils.debugLog("clickCloseVideo");
  }
}
