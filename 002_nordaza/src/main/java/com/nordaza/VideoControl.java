/*
 * Contract for operating a video ad: handling download, web and deep links, playback and replay,
 * skip, close and download clicks, full-screen and orientation queries, returning info as a
 * JSONObject, and sending data to a URL.
 */
package com.nordaza;

import org.json.JSONObject;

public interface VideoControl {

  public void onDownloadLink(Object arg) ;
  /**
   * 广告页面中的http链接被点击时调用
   * 
   */
  public void onWebLink(Object arg);

  public void play();
  public void reportAdClick(Object arg);

  public void onDeepLink(Object arg);

  public void close();

  public boolean isFullScreen();

  public boolean isLandscape();

  public JSONObject getInfo();

  public void sendData(String url);

  public void onVideoTouch();

  public void onVideoPrepared();

  public void onSkipClick();

  public void replay();

  public void onCloseClick();

  public void onDownloadClick();

  public void toFullScreen();

  public void onPageLoaded(Object arg);
}
