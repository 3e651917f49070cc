package com.nordaza.sdk.api;

/**
 * Receives finish codes in the 200 range and error codes in the 400 range defined in MobileAdSDK;
 * the two-argument forms also carry the slot id.
 */
public interface VideoAdListener {

    /**
     * 视频播放完成的回调
     *
     * @param result         广告播放完成事件
     */
    void onVideoAdFinished(int result);

    /**
     * 视频播放错误的回调
     *
     * @param result         广告播放错误事件
     */
    void onVideoAdError(int result);

    /**
     * 视频播放完成的回调
     *
     * @param id             广告位ID
     * @param result         广告播放完成事件{@link MobileAdSDK#PLAYDONE},
     *                       {@link MobileAdSDK#INSTALL_APK_DONE},
     *                       {@link MobileAdSDK#PLAYDONE_SKIPVIDEO},
     *                       {@link MobileAdSDK#LAUNCH_APP},
     *                       {@link MobileAdSDK#PLAYDONE_CLOSEDETAIL},
     *                       {@link MobileAdSDK#OPEN_WEB}
     */
    void onVideoAdFinished(int id, int result);

    /**
     * 视频播放错误的回调
     *
     * @param id             广告位ID
     * @param result         广告播放错误事件{@link MobileAdSDK#ERROR_NO_VIDEO},
     *                       {@link MobileAdSDK#ERROR_DOWNLOAD},
     *                       {@link MobileAdSDK#ERROR_PLAYING_VIDEO},
     *                       {@link MobileAdSDK#ERROR_CLOSEVIDEO}
     */
    void onVideoAdError(int id, int result);
}
