package com.nordaza;

import org.json.JSONObject;

/**
 * Playback and lifecycle callbacks between the video player and its web content.
 */
public interface VideoControl {

  public void onLoad(Object arg) ;
  /**
   * 广告窗口显示时调用
   * 
   */
  public void onShow(Object arg);

  public void play();
  public void onClick2(Object arg);

  public void onClose(Object arg);

  public void close();

  public boolean isPlaying();

  public boolean isReady();

  public JSONObject getInfo();

  public void setUrl(String url);

  public void pause();

  public void resume();

  public void stop();

  public void replay();

  public void mute();

  public void unmute();

  public void toFullScreen();

  public void onError2(Object arg);
}
