/*
 * Shows a video ad full screen, taking the ad from the static videoAd field, which must be set
 * before the Activity starts. onCreate wraps the ad's play window in a new root layout, creating
 * that window first if it is missing, and points the ad's controller at this Activity. From then
 * on, lifecycle, back-key and orientation callbacks reach that controller as numeric event codes.
 * onPause clears videoAd, so a recreated instance finds no ad.
 */
package com.nordaza.sdk.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.nordaza.CommonUtils;
import com.nordaza.EventDispatcher;
import com.nordaza.VideoAdController;
import com.nordaza.VideoAdManager;

/**
 * 全屏视频Activity
 */
public class VideoActivity extends Activity {
    /**
     * This is read once in onCreate and cleared in onPause.
     */
    public static VideoAdManager videoAd = null; // 当前视频广告对象
    private VideoAdController controller = null; // 视频广告控制器
    private RelativeLayout rootLayout = null; // 广告容器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // With no pending ad, only the full-screen flag is set: no content view is added, and the
        // controller-driven callbacks find a null controller and skip their work.
        if (videoAd != null) {
            rootLayout = new RelativeLayout(this);
            /**
             * 如果videoAd的videoWindow为null,则创建一个videoWindow
             */
            if (videoAd.videoWindow == null) {
                // A freshly created window gets mode 1 and event 100. A window that already
                // existed gets neither and is only moved here.
                videoAd.createVideoView(VideoActivity.this, rootLayout);
                videoAd.controller.setVideoMode(1);
                if (videoAd.controller.mAdListener == null) {
                    // A listener already on the controller is kept; the ad's own listener only
                    // fills an empty slot.
                    videoAd.controller.mAdListener = videoAd.listener;
                }
                videoAd.controller.handleEvent(100, null);
            }

            // Rebinding the controller's Activity and the ad's container makes later events act on
            // this full-screen host.
            videoAd.controller.mActivity = VideoActivity.this;
            videoAd.containerLayout = rootLayout;

            controller = videoAd.controller;

            // videoWindow must have no parent at this point; onDestroy removes it from
            // rootLayout so it can be added again.
            rootLayout.addView(videoAd.videoWindow);

            setContentView(rootLayout);

            controller.mFullScreen = true;

            // When this flag is true, onResume, onPause and onDestroy skip their onFocusChanged
            // calls.
            controller.mFullVideoMode = videoAd.fullVideoMode;

            CommonUtils.debugLog("VideoActivity onCreate");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is passed to the controller as event 103 and super is not called, so the key does
        // not finish the Activity here.
        if (controller != null) {
            controller.handleEvent(103, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        CommonUtils.debugLog("VideoActivity.onResume() " + controller);
        if (controller != null) {
            // Visibility code 115 is sent on resume and 114 on pause.
            controller.onVisibilityChanged(115);
            if (!controller.mFullVideoMode)
                controller.onFocusChanged(true);

            /**
             * 判断开启activity时的横竖屏状态
             */
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                CommonUtils.debugLog("VideoActivity ORIENTATION_LANDSCAPE");
                // The current orientation is sent on every resume, 132 for landscape and 133 for
                // portrait; an undefined orientation sends neither.
                controller.handleEvent(132, null);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                CommonUtils.debugLog("VideoActivity ORIENTATION_PORTRAIT");
                controller.handleEvent(133, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        CommonUtils.debugLog("VideoActivity onDestroy");
        // videoAd is already cleared by onPause, so this Activity's own layout lets the window go.
        if (rootLayout != null) {
            // This detaches the play window. If it kept this layout as its parent, adding it to
            // another layout later would throw IllegalStateException.
            rootLayout.removeAllViews();
        }

        if (controller != null) {
            controller.mFullScreen = false;
            if (!controller.mFullVideoMode)
                controller.onFocusChanged(false);
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Unlike onResume, any orientation other than landscape is sent as portrait, code 133.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            CommonUtils.debugLog("横屏");
            if (controller != null) {
                controller.handleEvent(132, null);
            }
        } else {
            CommonUtils.debugLog("竖屏");
            if (controller != null) {
                controller.handleEvent(133, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        CommonUtils.debugLog("VideoActivity.onPause()");
        if (controller != null) {
            controller.onVisibilityChanged(114);
            if (!controller.mFullVideoMode)
                controller.onFocusChanged(false);
        }

        // activity background
        videoAd = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The three volume keys send the same event 4 as the volume broadcast in
            // AudioReceiver. The key still goes to super so the system can handle it.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // 音量变化
                EventDispatcher.getInstance().notifyListeners(4, null);
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
}
