package com.nordaza.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.nordaza.CommonUtils;
import com.nordaza.Config;
import com.nordaza.VideoAdManager;
import com.nordaza.sdk.video.VideoActivity;

/**
 * Static entry point: SDK setup, the debug switch, the finish and error codes, and factories for
 * video ads.
 */
public class MobileAdSDK {
    /**
     * 初始化
     * @param publisherId               开发者ID
     * @param appId                     应用id
     * @param defaultType               默认广告类型
     */
    public static void initSDKWithPublishedID(String publisherId, String appId, int defaultType) {
        // Both IDs must be non-empty; otherwise nothing is stored and the call only logs.
        if (TextUtils.isEmpty(publisherId) || TextUtils.isEmpty(appId)) {
            CommonUtils.debugLog("publisherId or appid is null");
            return;
        }
        // API level 14 is the floor; on older devices this returns without setting the default
        // type.
        if (Build.VERSION.SDK_INT < 14) {
            CommonUtils.debugLog("暂时不支持android4.0以下机型");
            return;
        }

        // Only the default ad type is kept; the two IDs are checked but not stored here.
        Config.defaultType = defaultType;
    }

    /* 当前全屏视频 */
    private static VideoAdManager currentVideoAd = null;

    /* 广告事件 */
    /* 播放完成 */
    public static final int PLAYDONE = 200;
    /* 播放完成并安装apk */
    public static final int INSTALL_APK_DONE = 201;
    /* 跳过播放 */
    public static final int PLAYDONE_SKIPVIDEO = 202;
    /* 播放完成并打开应用 */
    public static final int LAUNCH_APP = 203;
    /*打开web页面*/
    public static final int OPEN_WEB = 204;
    /* 播放完成并关闭落地页 */
    public static final int PLAYDONE_CLOSEDETAIL = 206;

    /* 广告错误 */
    /* 无广告  */
    public static final int ERROR_NO_VIDEO = 400;
    /* 下载错误 */
    public static final int ERROR_DOWNLOAD = 401;
    /* 播放错误 */
    public static final int ERROR_PLAYING_VIDEO = 402;
    /* 视频播放关闭 */
    public static final int ERROR_CLOSEVIDEO = 403;

    /* debug开关 */
    public static boolean isDebug = false;

    /*
     * Debug
     * @param debug				debug开关
     */
    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * 全屏视频
     * @param context               Activity
     * @param videoAdListener       视频广告监听器 VideoAdListener, 接口参数解释见VideoAdListener,
     *                              事件定义见MobileAdSdk.PLAYDONE等,
     *                              错误定义见MobileAdSdk.ERROR_NO_VIDEO等,
     */
    public static void showFullVideo(Context context, VideoAdListener videoAdListener) {
        if (context == null) {
            CommonUtils.debugLog("context is null");
            return;
        }

        if (Build.VERSION.SDK_INT < 14) {
            CommonUtils.debugLog("暂时不支持android4.0以下机型");
            return;
        }

        // Each call replaces the previous full-screen ad; fullVideoMode = true is later copied into the
        // controller's fullVideoMode by VideoActivity.
        currentVideoAd = new VideoAdManager();
        currentVideoAd.setListener(videoAdListener);
        currentVideoAd.fullVideoMode = true;
        // Handed over through a static field because the Activity is started by Intent;
        // VideoActivity reads it in onCreate and clears it in onPause.
        VideoActivity.videoAd = currentVideoAd;

        Intent intent = new Intent(context, VideoActivity.class);
        context.startActivity(intent);
    }

    /**
     * 创建一个视频广告控制单元
     * @param id                     广告位ID
     * @return                       返回一个VideoAd对象
     */
    public static VideoAd createVideoAd(int id) {
        // A new manager per call with only the slot id set; the listener comes later through
        // addVideoAd or preloadAd.
        VideoAdManager videoAd = new VideoAdManager();
        videoAd.setId(id);
        return videoAd;
    }
}
