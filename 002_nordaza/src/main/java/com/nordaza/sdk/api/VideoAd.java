package com.nordaza.sdk.api;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Control unit for one ad slot, returned by MobileAdSDK.createVideoAd; the host Activity must
 * forward its onPause and onResume.
 */
public interface VideoAd {

    /**
     * 设置广告ID
     * @param id                         广告位ID
     */
    void setId(int id);

    /**
     * 在指定的容器上创建视频广告
     * @param activity                   用于显示视频广告的Activity
     * @param container					 视频广告将覆盖在该容器上
     * @param videoAdListener            视频广告监听器
     */
    void addVideoAd(Activity activity, RelativeLayout container, VideoAdListener videoAdListener);

    /**
     * 预加载全屏视频广告
     * @param activity                   用于显示广告的Activity
     * @param videoAdListener            视频广告监听器
     */
    void preloadAd(Activity activity, VideoAdListener videoAdListener);

    /**
     * 暂停播放
     * 在Activity的onPause()回调中调用
     */
    void onPause();

    /**
     * 恢复播放
     * 在Activity的onResume()回调中调用
     */
    void onResume();
}
