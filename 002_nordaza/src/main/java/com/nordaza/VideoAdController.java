/*
 * Drives one video ad through its whole life as a state machine: fetching the ad, downloading the
 * cover picture and video, preloading, playing, showing the detail web page, showing prompt
 * dialogs and sending tracking reports. Media player, view, dispatcher, request and download
 * callbacks all turn into numeric messages passed to handleEvent. handleEvent hands each message
 * to the handler for the current mState, and that handler decides what the message means in that
 * state. Handlers often change mState and then call handleEvent again, so the follow-up message is
 * handled by the new state. Every step reads the first item of the shared mAdResponse. finishAd
 * ends the session, notifies the listener, unregisters the holder and deletes that ad's cached
 * files.
 */
package com.nordaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nordaza.sdk.api.VideoAdListener;
import com.nordaza.sdk.video.AudioReceiver;
import com.nordaza.sdk.video.InstallReceiver;
import com.nordaza.sdk.video.VideoActivity;
import com.nordaza.sdk.video.VideoPlayWindow;
import com.nordaza.sdk.video.VideoWindow;
import com.nordaza.sdk.widget.SoundWidget;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements the player, click, dispatcher, request and download callback interfaces so that every
 * outside signal reaches the same state machine through handleEvent.
 */
public final class VideoAdController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener, EventDispatcher.EventListener, VideoControl, AdRequestCallback, ResultCallback, LoadCallback {
	/**
	 * Current state. Starts at 1 (request). handleEvent recognises 1 to 7 and 201 to 203, and
	 * ignores any other value.
	 */
	private int mState = 1;
    /**
     * Saved just before entering dialog state 7, so that continuing, cancelling or confirming a
     * download (130, 134, 135) can return to the state that opened the dialog.
     */
    private int mPreviousState = mState;
    /**
     * In mode 1, message 100 in state 1 starts playback right away, and the refresh task hides the
     * scale button. In modes 1 and 2, completed playback opens the detail page.
     */
    private int mVideoMode = 1;
    public  VideoWindow mVideoWindow = null;
    private Context 	mContext;
    /**
     * Chooses the FULL or SCALE cache folder during cleanup, chooses stop or finish on the holder
     * in split mode, picks the click tracking parameter, and is passed to VideoResourceLoader.
     */
    public boolean   	mFullScreen;
    /**
     * Supplies the ad block id for listener callbacks and AdContext. It also owns the small
     * window, the recovering flag and the switch to the full-screen activity.
     */
    private VideoAdManager 	mScaleHolder = null;
    private boolean mLandscape = false;
    /**
     * Value in milliseconds, computed in onResponseReceived as minutes times 60000. For example,
     * expired = 5 gives 300000. Zero turns the expiry check in state 203 off.
     */
    private long	mAdExpireDuration = 0;		// 广告保质期 
	private long	mAdReceiveTime = 0;			// 广告接收时间
    /**
     * Subscribes to dispatcher types 3, 4, 13 and 5, which onEvent turns into messages 116, 119,
     * 121 and 122. The install and audio receivers are registered only if they are not already
     * registered.
     */
    public VideoAdController(Context context, VideoAdManager scaleHolder) {
        mContext = context;
        mScaleHolder = scaleHolder;
        EventDispatcher.getInstance().addListener(this, 3);
        EventDispatcher.getInstance().addListener(this, 4);
        EventDispatcher.getInstance().addListener(this, 13);
        EventDispatcher.getInstance().addListener(this, 5);
        if (!InstallReceiver.isRegistered()) {
            InstallReceiver.register(context);
        }
        if (!AudioReceiver.isRegistered()) {
            AudioReceiver.register(context);
        }
    }

    /**
     * Only stores the mode. It takes effect at the next decision that reads mVideoMode.
     */
    public final void setVideoMode(int videoMode) {
        mVideoMode = videoMode;
        CommonUtils.debugLog("setVideoProperty " + mVideoMode);
    }

    /**
     * Host activity. Many branches act only when it is non-null, so without it closing, error
     * dialogs and finishing do nothing.
     */
    public Activity mActivity = null;
    /**
     * Set when playback completes or the install flow pauses the video. It makes finishAd report
     * "finished" instead of an error, and finishAd clears it again.
     */
    private boolean mVideoFinished = false;
    /**
     * Set when the user skips the video. It makes finishAd report error 202 and makes the
     * page-load report send skip URLs "7,5".
     */
    private boolean mVideoError = false;
    /**
     * Set by doReplay. Once the ad has been replayed, the page-load handler no longer sends the
     * completion reports.
     */
    private boolean mPlayStarted = false;

    /**
     * Reason passed to finishAd by confirmDialog. Request failures set 400, video download
     * failures 401, player errors 402 and user exit 403. The last value written wins.
     */
    private int mErrorCode = 401;

    /**
     * Ends the ad session. It first informs the host through the listener, then unregisters the
     * holder, and last deletes the downloaded template and video for the current item.
     */
    private void finishAd(final int eventCode) {
        CommonUtils.debugLog("finish " + eventCode + " isFullVideoMode " + mFullVideoMode + "gVideoAdListener " + mAdListener);
        // Full-video mode closes the activity and uses the listener overloads without an ad id.
        // Split mode passes mScaleHolder.adId and then either stops or finishes the holder.
        if (mFullVideoMode) {
        	// 播放模式 全屏播放
            if (mActivity != null) {
                mActivity.finish();
            }

            if (mAdListener != null) {
                // Priority order is: a completed video reports finished with eventCode, a skip
                // reports error 202, and otherwise eventCode is reported as the error.
                if (mVideoFinished) {
                    mAdListener.onVideoAdFinished(eventCode);
                } else if (mVideoError) {
                    mAdListener.onVideoAdError(202);
                } else {
                    mAdListener.onVideoAdError(eventCode);
                }

                mVideoFinished = false;
            }
        } else {
	        // 拆屏模式 从小窗口播放
            if (mAdListener != null) {
                if (mVideoFinished) {
                    mAdListener.onVideoAdFinished(mScaleHolder.adId, eventCode);
                } else if (mVideoError) {
                    mAdListener.onVideoAdError(mScaleHolder.adId, 202);
                } else {
                    mAdListener.onVideoAdError(mScaleHolder.adId, eventCode);
                }

                mVideoFinished = false;
            }
            // When full screen was opened from the small window, the holder is stopped with the
            // activity. Otherwise the holder itself is finished.
            if (mFullScreen) {
                mScaleHolder.stop(mActivity);
            } else {
                mScaleHolder.finish();
            }
        }

        // These run whether or not a listener is set, so the skip flag never carries over into the
        // next session.
        mVideoError = false;
        mScaleHolder.unregister();

        //清除缓存数据
        try {
            AdResponse.AdItem adItem = getCurrentAdItem();
            // Without a response there are no cached files to delete.
            if (adItem == null) {
                return;
            }

            URL webTemplate = new URL(adItem.webTemplate);
            URL webResource = new URL(adItem.webResource);
            URL videoFile = new URL(adItem.videoFile);
            // Rebuilds the cache names the loader writes. The page folder is named "<hash of
            // template path>_<hash of resource path>", and the video file is named after the hash
            // of its own URL path.
            String fileName = String.valueOf(webTemplate.getPath().hashCode()) + "_" + String.valueOf(webResource.getPath().hashCode());

            String targetPath, targetVideo;
            if (mFullScreen) {
                targetPath = CommonUtils.getVideoRootPath() + File.separator + "FULL" + File.separator + fileName;
                targetVideo = CommonUtils.getVideoRootPath() + File.separator + "FULL" + File.separator + videoFile.getPath().hashCode();
            } else {
                targetPath = CommonUtils.getVideoRootPath() + File.separator + "SCALE" + File.separator + fileName;
                targetVideo = CommonUtils.getVideoRootPath() + File.separator + "SCALE" + File.separator + videoFile.getPath().hashCode();
            }
            CommonUtils.deleteFileByPath(targetPath);
            CommonUtils.deleteFileByPath(targetVideo);

            CommonUtils.debugLog("删除了本次的资源 " + targetPath + " 视频" + targetVideo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Central dispatcher. The same message code can mean different things in different states. For
     * example, 124 in state 1 shows loading, moves to state 2 and calls handleEvent(126), so state
     * 2 starts the download.
     */
    public final void handleEvent(final int msgType, final Object msgObject) {
        switch (mState) {
			case 1:		// 请求广告状态
				setStateBeforeFetchAD(msgType, msgObject);
				break;
			case 2:		// 播放前循环动画
				setStateBeforeLoading(msgType, msgObject);
				break;
			case 3:		// 播放前的广告贴片状态
				setStatePrepare(msgType, msgObject);
				break;
			case 4:		// 贴片点击后详情页展示状态
				setStateDetail(msgType, msgObject);
				break;
			case 5:
				setStateDownload(msgType, msgObject);
				break;
			case 6:
				setStateErrorDialog(msgType, msgObject);
				break;
			case 7:		// 弹框状态
				setStateCancelDialog(msgType, msgObject);
				break;
			case 201:	// 在后台时视频已加载完成
				setStateWaitForeground(msgType, msgObject);
				break;
			case 202:	// 预加载状态
				setStatePreLoaded(msgType, msgObject);
				break;
			case 203:	// 预加载完成状态
				setStatePreLoadComplete(msgType, msgObject);
				break;
			default:
				break;
		}
    }

	/**
	 * State 1, before any ad is fetched. Handles 100 (show cover), 124 (play), 125 (preload) and
	 * 112 (response arrived while still in this state).
	 */
	private void setStateBeforeFetchAD(int msgType , Object msgObject) {
		if (msgType == 100) {
        	// Without external storage, nothing is shown and the state stays 1.
        	if (!CommonUtils.isSdCardMounted()) {
                CommonUtils.debugToast(mActivity,"No SDcard!");
                return;
            }

            if (mVideoWindow != null) {
                final AdResponse.AdItem item = getCurrentAdItem();
                if (item != null) {
                    mVideoWindow.setVideoPicture(item.bitmap);
                    mVideoWindow.getVideoPlayWindow().setVideoAd(item);
                }

                mVideoWindow.showCover();
            }
            // Mode 1 starts playing as soon as the cover is shown.
            if (mVideoMode == 1) {
                handleEvent(124, null);
            }
        } else if (msgType == 124) {
            // 显示loading          
            mVideoWindow.showLoading();
            
            // The state is switched before the request starts, so that the later 112 response is
            // handled by the loading state and starts the video download.
            mState = 2;
            if (mAdResponse == null) {
            	// 请求广告
            	startDeviceInfoRequest();
            	restoreFailedReports();
            } else {
            	// 已有广告数据，省略网络请求
            	handleEvent(126, mAdResponse);
            	mVideoWindow.getVideoPlayWindow().setVideoAd(getCurrentAdItem());
            }

        } else if (msgType == 125) {
            // The request is always sent, but the state changes to preload (202) only on Wi-Fi.
            // Otherwise the response arrives in state 1, and only the cover picture is downloaded.
            startDeviceInfoRequest();
            restoreFailedReports();
            if (CommonUtils.isWifiConnected(CommonUtils.appContext)) {
            	mState = 202;
	            CommonUtils.debugLog("切换到预加载状态") ;
            }

        } else if (msgType == 112) {
        	startPictureDownload(mAdResponse);
        }
	}
	
	/**
	 * State 2, loading. Waits for the video download (101), handles errors, starts downloads for
	 * responses (112 or 126) and handles orientation changes.
	 */
	private void setStateBeforeLoading(int msgType , Object msgObject) {
		// If the download finishes while the app is in the background, the state parks in 201
		// until the app returns to the foreground.
		if (msgType == 101) {
            // 视频加载完成, 在前台时开始播放
            if (mForeground) {
                // 播放广告
                mVideoWindow.playVideo(getCurrentAdItem().videoUrl);
                updateVideoPicture();
                // 直接进入广告界面
                mVideoWindow.playWindow.enterPage();
                CommonUtils.debugLog("enterPlayWindow");
                mState = 3;
            } else {
                mState = 201;
            }

            // Together with loadStartTime, which is set in onResponseReceived, this gives the load
            // duration used in report URLs.
            PlaybackState.loadEndTime = System.currentTimeMillis();

        } else if (msgType == 110) {
            if (mActivity != null && mVideoWindow!=null) {
                mVideoWindow.showErrorDialog(mActivity,"",6,this);
            }
        } else if (msgType == 104) {
            if (mActivity != null && mVideoWindow!=null) {
                mVideoWindow.showErrorDialog(mActivity,"",1,this);
            }
        }else if (msgType == 126 || msgType == 112) {
        	startDownload((AdResponse) msgObject);
        } else if (msgType == 132) {
            if (mVideoWindow != null) {
            	// 切换为横屏播放
            	mVideoWindow.changeToLandscape();
            	mLandscape = true;
            }

        } else if (msgType == 133) {
            if (mVideoWindow != null) {
            	// 切换为竖屏播放
                mVideoWindow.changeToPortrait();
                mLandscape = false;
            }
        }

	}
	
	/**
	 * State 3, playing. Handles completion, close, skip, control refreshes, background and
	 * foreground, volume, full-screen switch, focus, download clicks and install results.
	 */
	private void setStatePrepare(int msgType , Object msgObject) {
        if (msgType == 102) { // 视频播放完成
            // In other modes the state stays 3 after completion, but the video is still marked
            // finished for finishAd.
            if (mVideoMode == 1 || mVideoMode == 2) {
                mState = 4;
                mVideoWindow.pauseVideo();

                mVideoWindow.loadWebUrl(getCurrentAdItem().pageUrl, getCurrentAdItem().deepUrl);
            	mVideoWindow.playWindow.leavePage();
            } 
            mVideoFinished = true;
            CommonUtils.debugLog("getVideoProperty " + + mVideoMode);
        } else if (msgType == 1041) {
            // close处理
            mPreviousState = mState;
            mState = 7;

            if (mActivity != null && mVideoWindow != null) {
                mVideoWindow.showErrorDialog(mActivity,"",1,this);
                // 暂停视频
                mVideoWindow.playWindow.pauseVideo();
            }
        } else if (msgType == 1042) {
            // Exit without a dialog: sends the close report, records 403 and finishes. The state
            // returns to 1 only when an activity exists.
            reportCloseVideo();
            mErrorCode = 403;

            if (mActivity != null) {
                finishAd(mErrorCode);
                mState = 1;
            }
        } else if (msgType == 106) {
            // 打开网页
            mState = 4;
            mVideoError = true;
            mVideoWindow.pauseVideo();

            mVideoWindow.loadWebUrl(getCurrentAdItem().pageUrl, getCurrentAdItem().deepUrl);
        } else if (msgType == 107) {
            // Player prepared (107) and touch (108) both post the refresh task, so the view work
            // runs on the main thread.
            mMainHandler.post(mRefreshViewTask);
        } else if (msgType == 108) {
            mMainHandler.post(mRefreshViewTask);
        } else if (msgType == 115) {
            mVideoWindow.getVideoPlayWindow().enterPage();
            // Returning to the foreground resumes from the position saved when the app went to the
            // background (114).
            mVideoWindow.seekToSavedPosition();

            CommonUtils.debugLog("EVENT_FOREGROUND");
        } else if (msgType == 114) {
            mVideoWindow.getVideoPlayWindow().leavePage();
            mVideoWindow.playWindow.pauseVideo();
            CommonUtils.debugLog("EVENT_BACKGROUND");
        } else if (msgType == 119) {
            VideoPlayWindow playWindow = mVideoWindow.playWindow;
            if (playWindow.soundButton != null) {
                playWindow.soundButton.onVolumeChange();
            }
        } else if (msgType == 110) {
            if (mActivity != null && mVideoWindow != null) {
                mVideoWindow.showErrorDialog(mActivity,"",8,this);
            }
        } else if (msgType == 121) {
            VideoPlayWindow playWindow = mVideoWindow.getVideoPlayWindow();
            if (playWindow.soundButton != null) {
                SoundWidget sound = playWindow.soundButton;
                sound.onVolumeChange();
                CommonUtils.debugLog("handset plug");
            }
        } else if (msgType == 122) {
            VideoPlayWindow playWindow = mVideoWindow.getVideoPlayWindow();
            if (playWindow.soundButton != null) {
                SoundWidget sound = playWindow.soundButton;
                sound.onVolumeChange();
                CommonUtils.debugLog("handset unplug");
            }
        } else if (msgType == 123) { // 拆屏模式 进入全屏播放
            final VideoAdManager holder = mScaleHolder;
            final Activity activity = mActivity;
            // The recovering flag means a full-screen activity is already showing this holder, so
            // the request toggles back by finishing that activity.
            if (holder.recovering) {
                holder.finishActivity(activity);
            } else {
            	// 把小窗口的视频暂停并移除，再打开全屏页面
            	CommonUtils.debugLog("ScaleActivity pauseVideo ()");
            	// The small window is paused and removed only when it is attached to a parent. The
            	// holder is then handed to VideoActivity through a static field before the
            	// activity starts.
            	ViewGroup container = holder.parentView;
            	if (container != null) {
            	    holder.videoWindow.getVideoPlayWindow().pauseVideo();
            	    container.removeView(holder.videoWindow);
            	    holder.recovering = true;
            	}
            	VideoActivity.videoAd = holder;
            	Intent intent = new Intent(activity, VideoActivity.class);
            	intent.putExtra("placeid", 1);
            	activity.startActivity(intent);
            }
            // The switch from the small window to full screen is reported with code "102", and
            // only outside full-video mode.
            if (!mFullVideoMode) {
                // 上报进入全屏播放
                PlaybackState state =new PlaybackState(mAdResponse);
                state.pendingUrls = state.reportUrls("102");
                state.execute();

                CommonUtils.debugLog("reportWindowToFull!");
            }
        } else if (msgType == 127) {
            // Focus gained (127) shows the ad overlay again. Focus lost (128) restores the play
            // window and sets the download button's visibility. Both then refresh the controls.
            if (mActivity != null && mVideoWindow!=null) {
                mVideoWindow.playWindow.showAd();
                mMainHandler.post(mRefreshViewTask);
            }

        } else if (msgType == 128) {
            if (mActivity != null && mVideoWindow!=null) {
                VideoPlayWindow playWindow = mVideoWindow.playWindow;
                playWindow.restore();
                if (playWindow.downloadButton == null || playWindow.layoutMode != 4){
                    playWindow.downloadButton.setVisibility(View.VISIBLE);
                } else {
                    playWindow.downloadButton.setVisibility(View.GONE);
                }

                mMainHandler.post(mRefreshViewTask);
            }
        } else if (msgType == 131) {
            // Download click from the player uses the first click URL and goes through the full
            // install, download and confirm logic in handleClickUrl.
            if (mActivity != null) {
                final String url = getCurrentAdItem().clickUrls.get(0);
                handleClickUrl(url);
            }
        } else if (msgType == 132) {
            if (mVideoWindow != null) {
            	mVideoWindow.changeToLandscape();
                mLandscape = true;
            }

        } else if (msgType == 133) {
            if (mVideoWindow != null) {
                mVideoWindow.changeToPortrait();
                mLandscape = false;
            }
        } else if (msgType == 116) { // 安装完成
            CommonUtils.debugLog("安装成功 " + msgObject);
            // An install is reported only when the message carries a package name string.
            if (msgObject != null && msgObject instanceof String) {
                final String pkgName = (String) msgObject;
                reportInstall(pkgName);
            }
        } else if (msgType == 113) {
            // Sent after an APK install is started. The video is paused, marked finished, and the
            // detail page opens in state 4.
            if (mVideoWindow != null) {
                mVideoWindow.pauseVideo();
                mVideoFinished = true;
                CommonUtils.debugLog("getVideoProperty " + mVideoMode);
                handleEvent(111, getCurrentAdItem().clickUrls.get(0));
                mVideoWindow.loadWebUrl(getCurrentAdItem().pageUrl, getCurrentAdItem().deepUrl);
                mState = 4;
            }
        }
    }

	/**
	 * State 4, detail page. Handles close, replay, download links, install results, web and deep
	 * links, page-load reporting, page-sent URLs and orientation.
	 */
	private void setStateDetail(int msgType , Object msgObject) {
		if (msgType == 104) {
            // close处理
            if (mActivity != null) {
                // Close from the detail page finishes with 206 and then sends report code 8.
                finishAd(206);
                PlaybackState report = new PlaybackState(mAdResponse);
                report.pendingUrls = report.reportUrls(8);
                report.execute();
            }
            mState = 1;
        } else if (msgType == 105) {
            // Replay goes back to state 3 through doReplay.
            doReplay();
        } else if (msgType == 111) {
            if (mActivity != null) {
                final String url = getCurrentAdItem().clickUrls.get(0);
                handleClickUrl(url);
            }
        } else if (msgType == 116) { // 安装完成
            CommonUtils.debugLog("安装成功 " + msgObject);
            if (msgObject != null && msgObject instanceof String) {
                final String pkgName = (String) msgObject;
                reportInstall(pkgName);
            }
        } else if (msgType == 117) {
            // 117 follows a confirmed web link (onWebLink) and finishes with 204. 118 follows a
            // deep link (onDeepLink) and finishes with 203.
            if (mActivity != null) {
                finishAd(204);
            }
        } else if (msgType == 118) {
            if (mActivity != null) {
                finishAd(203);
            }
        } else if (msgType == 120) {
            // Page-load reports. A video that finished without a replay sends "4,5", a type 4
            // exposure with the timing values and a third-party impression. A skipped video sends
            // "7,5" and the impression. A replay sends nothing.
            if (!mVideoError) {
                if (!mPlayStarted && mVideoFinished) {
                    PlaybackState report = new PlaybackState(mAdResponse);
                    report.pendingUrls = report.reportUrls("4,5");
                    report.execute();
                    PlaybackState playReport = new PlaybackState(report.adResponse);
                    playReport.pendingUrls = playReport.adResponse != null ? playReport.adResponse.getVideoExposureUrls(
                            "4", PlaybackState.playTime + "", PlaybackState.currentTimeSeconds() + "",
                            PlaybackState.getPlayCount() + "", PlaybackState.getRequestDuration() + "",
                            PlaybackState.getLoadDuration() + "") : null;
                    playReport.execute();
                    new PlaybackState(report.adResponse).reportThirdImpression();
                    CommonUtils.debugLog("reportVideoAndImage!");
                }
            } else {
                PlaybackState report = new PlaybackState(mAdResponse);
                report.pendingUrls = report.reportUrls("7,5");
                report.execute();
                new PlaybackState(report.adResponse).reportThirdImpression();
                CommonUtils.debugLog("reportSkipAndImage!");
            }
        } else if (msgType == 129) {
            // The page can ask for any URL to be sent. It is sent as a single pending URL, without
            // any templating.
            final String url = (String) msgObject;
        	PlaybackState state = new PlaybackState(mAdResponse);
            ArrayList<String> urls = new ArrayList<>();
            urls.add(url);
            state.pendingUrls = urls;
            CommonUtils.debugLog("reportScalePictureInDetail :" + state.pendingUrls);

        	state.execute();
        } else if (msgType == 132) {
            if (mVideoWindow != null) {
                mVideoWindow.changeToLandscape();
                mLandscape = true;
            }

        } else if (msgType == 133) {
            if (mVideoWindow != null) {
                mVideoWindow.changeToPortrait();
                mLandscape = false;
            }
        }
	}
	
	/** 
	 * 预加载状态
	 * */	
	private void setStatePreLoaded(int msgType, Object msgObject) {
		if (msgType == 112) {
    		CommonUtils.debugLog("接收到广告请求并预加载");
        	startPictureDownload(mAdResponse);
            startDownload(mAdResponse);
        } else if (msgType == 101) {
        	CommonUtils.debugLog("预加载视频成功") ;
        	// The video is ready. Next, state 203 waits for the play request.
        	mState = 203;
        } else if (msgType == 124) {
            // 预加载未完成时点击播放，转成loading状态
            mVideoWindow.showLoading();
            mState = 2;
            CommonUtils.debugLog("预加载中点击了播放按钮") ;
        } else if (msgType == 100) {
            updateVideoPicture();
            if (mVideoWindow != null) {
                mVideoWindow.getVideoPlayWindow().setVideoAd(getCurrentAdItem());
            }
        } else if (msgType == 110) {       	
        	// A network error during preloading is only logged, and the state stays 202.
        	CommonUtils.debugLog("预加载时遇到网络错误");
        }
	}

	/** 
	 * 预加载完成状态
	 * */	
	private void setStatePreLoadComplete(int msgType, Object msgObject) {
		CommonUtils.debugLog("statePreLoaded 预加载完成状态 : " + msgType);
		// 广告有效性检查
		if (mAdExpireDuration > 0 && System.currentTimeMillis() - mAdReceiveTime >= mAdExpireDuration) {
			CommonUtils.debugLog("statePreLoaded 物料过期，重新请求ad");
			mAdResponse = null;
			if (msgType != 100 && msgType != 124) {
				mState = 202;
			} else {
				mVideoWindow.showLoading();
				mState = 2;
			}
			startDeviceInfoRequest();
			return;
		}
		if (msgType == 100) {
            updateVideoPicture();
            if (mVideoWindow != null) {
                mVideoWindow.getVideoPlayWindow().setVideoAd(getCurrentAdItem());
            }
        } else if (msgType == 124) {
            // 播放广告
            mVideoWindow.playVideo(getCurrentAdItem().videoUrl);
            // 直接进入广告界面
            mVideoWindow.playWindow.enterPage();
            CommonUtils.debugLog("setStatePreLoaded enterPlayWindow") ;
            mState = 3;
        }
	}

	/**
	 * State 201, the video is ready but the app is in the background.
	 */
	private void setStateWaitForeground(int msgType, Object msgObject) {
		if (msgType == 115) {
			// onVisibilityChanged sets mForeground before sending 115, so sending 101 again from
			// state 2 starts playback at once.
			mState = 2;
			handleEvent(101, null);
		} else if (msgType == 101) {
			mVideoWindow.showLoading();
			mState = 2;
		}
	}

	/**
	 * State 5. Errors show dialog type 7, and close or install-started messages move to the detail
	 * state 4.
	 */
	private void setStateDownload(int event, Object msgObject) {
        if (110 == event) {
            if (mActivity != null && mVideoWindow!=null) {
                mVideoWindow.hideLoading();
                mVideoWindow.showErrorDialog(mActivity,"",7,this);
                mState = 4;
            }
        } else if (104 == event) {
            mState = 4;
        } else if (113 == event) {
            mVideoWindow.hideLoading();
            mState = 4;
        } else if (event == 132) {
            if (mVideoWindow != null) {
            	mVideoWindow.changeToLandscape();
                mLandscape = true;
            }
        } else if (event == 133) {
            if (mVideoWindow != null) {
                mVideoWindow.changeToPortrait();
                mLandscape = false;
            }
        }
    }
	
	/**
	 * State 6. Completion finishes the full-screen activity when needed and shows the cover. 124
	 * replays.
	 */
	private void setStateErrorDialog(int event, Object msgObject) {       
        if (event == 102) {
            if (mFullScreen) {
                mScaleHolder.finishActivity(mActivity);
            }
            mVideoWindow.showCover();
        } else if (event == 124) {
            doReplay();
        }
    }

    /**
     * State 7, a prompt dialog is open. 1042 confirms exit. 130 and 134 dismiss the dialog and
     * resume. 135 confirms a download on a non-Wi-Fi network.
     */
    private void setStateCancelDialog(int event, Object msgObject) {
    	if (event == 1042) {
            reportCloseVideo();
            mErrorCode = 403;
            if (mActivity != null && mVideoWindow != null) {
                // confirmDialog finishes using the 403 code just written.
                confirmDialog();
                mState = 1;
            }
        } else if (event == 130) {
            if (mVideoWindow != null) {
                dismissDialog();
                mVideoWindow.seekToSavedPosition();
                // The state is restored only after seeking, so that playback continues in the
                // state that opened the dialog.
                mState = mPreviousState;
            }
        } else if (event == 132) {
            if (mVideoWindow != null) {
            	mVideoWindow.changeToLandscape();
                mLandscape = true;
            }
        } else if (event == 133) {
            if (mVideoWindow != null) {
                mVideoWindow.changeToPortrait();
                mLandscape = false;
            }
        } else if (event == 134) {
            if (mVideoWindow != null) {
                dismissDialog();
                mVideoWindow.seekToSavedPosition();
                mState = mPreviousState;
            }
        } else if (event == 135) {
            if (mActivity != null && mVideoWindow != null) {
                dismissDialog();
                mVideoWindow.seekToSavedPosition();
                mState = mPreviousState;
                // The confirm flag is set and the previous state restored before calling
                // handleClickUrl. This way the download starts without asking again, and any
                // follow-up message reaches the restored state.
                mDownloadConfirmed = true;
                handleClickUrl(getCurrentAdItem().clickUrls.get(0));
            }
        }
    }

    // 重新播放
    private void doReplay() {
        // Counts the replay globally and marks it, so that the page-load report in state 4 is not
        // sent again.
        CommonUtils.playCount++;
        mPlayStarted = true;
        mVideoWindow.playVideo(getCurrentAdItem().videoUrl);
        mMainHandler.post(mRefreshViewTask);
        mState = 3;
        mVideoWindow.playWindow.enterPage();
    }
    
    // 把失败上报的数据发送出去
    private static void restoreFailedReports() {
        // The persisted set is moved into the store while holding the store's lock, so sending
        // cannot read it halfway through. The saved set replaces the current one instead of being
        // merged with it. The key is removed with a synchronous commit, so the set is not loaded
        // twice.
        ReportStore store = ReportStore.getInstance();

        synchronized (store.pendingReports) {
            Context context = CommonUtils.appContext;
            SharedPreferences sp = context.getSharedPreferences(
                    "nordaza_video_file", Context.MODE_PRIVATE);
            Set<String> reports =sp.getStringSet("report", null);
            if (reports != null) {
                store.pendingReports = reports;
                SharedPreferences.Editor edit = sp.edit();
                edit.remove("report");
                edit.commit();
            }

            CommonUtils.debugLog("读取上次发送失败的数据 " + store.pendingReports);
        }
        // Sends whatever is pending, outside the lock.
        PlaybackState state = new PlaybackState(null);
        state.reportLastReport();
    }

	/**
	* 点击退出页面
	*/
	private void reportCloseVideo() {
		PlaybackState report = new PlaybackState(mAdResponse);
	    report.pendingUrls = report.reportUrls(101);
	    report.execute();
	    CommonUtils.debugLog("reportCloseVideo :");
	}
	/**
	* 安装完成报告
*/
	private void reportInstall(final String pkgName) {
	final String packageName = getCurrentAdItem().deepUrl.replace("open://", "");
	if (pkgName.equals(packageName)) {
	PlaybackState state = new PlaybackState(mAdResponse);
	state.pendingUrls = state.reportUrls(2);
	CommonUtils.debugLog("reportInstall :" + state.pendingUrls);
	state.execute();
    if(mActivity!=null){
        Toast.makeText(mActivity.getApplicationContext(),"安装成功",Toast.LENGTH_SHORT).show();
        finishAd(201);
    }
    }
}
    // 广告资料管理器
    private AdRequestTask mDeviceInfoTask = null;

    /**
     * Each call creates a new task. The last one is kept so that getInfo can expose its request
     * JSON.
     */
    private void startDeviceInfoRequest() {
    	// 首先建一个task,然后执行
        mDeviceInfoTask = new AdRequestTask(this);
        mDeviceInfoTask.execute();
    }

    // 加载广告资源管理器
    private void startDownload(final AdResponse response) {

        CommonUtils.debugLog("startDownload ");
        // An empty ad list is only logged, and no callback follows.
        if (response.ads.size() > 0) {
            VideoResourceLoader loader = new VideoResourceLoader(mFullScreen,this);
            loader.ad = response.ads.get(0);
            CommonUtils.debugLog("videoParam " + loader.ad);
            loader.start();
        } else {
            CommonUtils.debugLog("no videoads!! ");
        }
    }

	// 加载广告图片管理器
    private void startPictureDownload(final AdResponse response) {
        if (response.ads.size() > 0) {
        	PictureDownloadTask picDownloadTask = new PictureDownloadTask(this);
            picDownloadTask.ad = response.ads.get(0);

            String url = picDownloadTask.ad.videoImage;

            CommonUtils.debugLog("decode before " + url);
            picDownloadTask.url = Uri.decode(url);

            CommonUtils.debugLog("decode after " + url);

            picDownloadTask.start();
        } else {
            CommonUtils.debugLog("startDownloadPicture no videoads!! ");
        }
    }

    // 点击贴片下载
    private void handleClickUrl(final String clickUrl) {
    	/**
    	 * 1、检查app是否已存在，存在则直接启动
    	 * 2、若app不存在，且在下载中，则提示正在下载
    	 * 3、若app不存在，且已下载好安装包，则直接安装
    	 * 4、若app不存在，且未下载，则判断网络情况，wifi情况下直接下载，其他网络下给对话框提示
    	 * 
    	 */
        final String deepUrl = getCurrentAdItem().deepUrl;
        // 包名
        String pkgName = deepUrl.replace("open://","");
        // An installed app is launched directly. The play time is saved first, and the click and
        // start reports are sent.
        if (CommonUtils.isPackageInstalled(CommonUtils.appContext, pkgName)) {
            CommonUtils.debugToast(CommonUtils.appContext, "应用已存在");
            if (mVideoWindow != null) {
            	mVideoWindow.playWindow.savePlayTime();
            }
            reportAdClick(null);
            reportStart();
            CommonUtils.launchApp(CommonUtils.appContext, pkgName);
            return;
        }
        String url = clickUrl.replace("download://", "");        
        String apkPath = CommonUtils.getApkPath(url);   
        if (DownloadManager.getInstance().isTaskRunning(url)) {
            CommonUtils.showToast(CommonUtils.appContext, "正在下载中");
            reportClick();
            return;
        } else if (apkPath != null) {
            reportClick();
            mDownloadedPath = apkPath;
            CommonUtils.installApk(mActivity, mDownloadedPath);
            handleEvent(113, null);
        }else if (CommonUtils.isNetworkConnected(CommonUtils.appContext)) {
            // Downloads start at once on Wi-Fi, or once the user has confirmed in dialog 9. The
            // URL is decoded before the prefix is removed again.
            if (mDownloadConfirmed || CommonUtils.isWifiConnected(CommonUtils.appContext)) {
	            ApkLoader loader = new ApkLoader(mContext,this);
                loader.ad = mAdResponse.ads.get(0);
                CommonUtils.debugLog("decode before " + url);
                //清除“download://”
                loader.url = Uri.decode(url).replace("download://", "");
                CommonUtils.debugLog("decode after " + url);
	            loader.start();
	            reportAdClick(null);
            } else {
            	// On other networks, a confirmation dialog (type 9) opens in state 7 and the video
            	// pauses. Answer 135 calls this method again with the confirm flag set.
            	mPreviousState = mState;
                mState = 7;
                if (mActivity != null && mVideoWindow!=null) {
                    mVideoWindow.showErrorDialog(mActivity,"",9,this);
                    mVideoWindow.playWindow.pauseVideo();
                }
            }
        }else {        	
        	CommonUtils.showToast(CommonUtils.appContext, "当前网络不可用，请检查网络");
        }
    }

    /**
     * 点击下载报告
     */
    private void reportClick() {
        PlaybackState report =new PlaybackState(mAdResponse);
        report.pendingUrls = report.reportUrls(6);
        CommonUtils.debugLog("reportClick: " + report.pendingUrls);
        report.execute();
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well. Message 110 is handled in each state differently.
        mErrorCode = 402;
        handleEvent(110, null);
        return true;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        handleEvent(102, null);
    }

    /**
     * Shows the cached cover bitmap of the current item, if there is a window and a response.
     */
    private void updateVideoPicture() {
        if (mVideoWindow != null) {
        	final AdResponse.AdItem item = getCurrentAdItem();
        	if (item != null) {
                mVideoWindow.setVideoPicture(item.bitmap);
            }
        }
    }
    /**
     * Always posted to the main looper. It shows the controls and sets up the end frame depending
     * on the first click URL.
     */
    private Runnable mRefreshViewTask = new Runnable() {
        @Override
        public void run() {
            if (mVideoWindow != null) {
                mVideoWindow.setControlsVisible(true);
                if (mVideoMode == 1) {
                    mVideoWindow.playWindow.showAd();
                    mVideoWindow.hideScaleButton();
                }

                String downloadClickUrl = getCurrentAdItem().clickUrls.isEmpty() ? null : getCurrentAdItem().clickUrls.get(0);
                if (!TextUtils.isEmpty(downloadClickUrl)) {
                    if (downloadClickUrl.indexOf("download://") != 0) {
                        mVideoWindow.hideEndFrame();
                    } else {
                        VideoPlayWindow playWindow = mVideoWindow.playWindow;
                        playWindow.downloadButton.setVisibility(View.VISIBLE);
                        playWindow.layoutMode = 0;
                    }
                } else {
                    mVideoWindow.hideEndFrame();
                    CommonUtils.debugLog("downloadClickUrl is null");
                }

                if (mVideoMode == 1) {
                    mVideoWindow.hideScaleButton();
                }
            }

        }
    };

    /**
     * Bound to the main looper, so that view updates requested from download or request callbacks
     * run on the UI thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Limits the ad click report to one per controller.
     */
    private boolean mClickReported = false;
    // The user said yes to downloading on a network other than Wi-Fi.
    private boolean mDownloadConfirmed = false;
    /**
     * Limits the start report to one per controller.
     */
    private boolean mStartReported = false;

    /**
     * Null until a non-empty response arrives. It is cleared again when a preloaded ad expires.
     */
    private AdResponse mAdResponse = null;

    // 下载路径
    private String mDownloadedPath = "";

    public VideoAdListener mAdListener = null;
    // true为APP在前台,false为APP在后台
    private boolean mForeground = true;
    /**
     * Chooses finishing the activity and the listener overloads without an ad id, and picks the
     * click tracking parameters 1 and 2.
     */
    public  boolean mFullVideoMode = false;

    @Override
    public final void onVideoTouch() {
        handleEvent(108, null);
    }

    @Override
    public final void onClick(final View v) {
        // Maps dialog button ids to messages: 1004 is exit, 1005 is continue, 4103 cancels the
        // download and 4104 confirms it. Id 101 and any unknown id finish through confirmDialog.
        switch (v.getId()) {
            case 101:
                confirmDialog();
                break;
	        case 1004:
	            CommonUtils.debugLog("VideoDialog退出播放");
	            handleEvent(1042, null);
	            break;
            case 1005:
                CommonUtils.debugLog("VideoDialog继续播放");
                handleEvent(130, null);
                break;
            case 4103:
	            CommonUtils.debugLog("VideoDialog取消下载");
	            handleEvent(134, null);
	            break;
	        case 4104:
	            CommonUtils.debugLog("VideoDialog确定下载");
	            handleEvent(135, null);
	            break;
            default:
                confirmDialog();
                break;
        }
    }

    /**
     * Cancels the window's prompt dialog, if there is one.
     */
    private void dismissDialog() {
        final PromptDialog dialog = mVideoWindow.getVideoDialog();
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Finishes with whatever mErrorCode holds, and only when an activity exists.
     */
    private void confirmDialog() {
        if (mActivity != null) {
            CommonUtils.debugLog("VideoDialogOK");
            dismissDialog();
            finishAd(mErrorCode);
        }
    }

    @Override
    public final void toFullScreen() {
        handleEvent(123, null);
    }

    /**
     * Turns dispatcher types into state messages: 3 is install done (116), 4 is volume (119), 13
     * is headset plugged (121) and 5 is headset unplugged (122).
     */
    @Override
    public final void onEvent(final int type, final Object data) {
        if (type == 3) {
            CommonUtils.debugLog("mCurState" + mState + " onNotify NOTIFICATION_APP_INSTALL_DONE: "
            		+ data);
            handleEvent(116, data);
            CommonUtils.debugLog("COMMAND_LAUNCH_APP");
        }else if (type == 4) {
            handleEvent(119, null);
        } else if (type == 13) {
            handleEvent(121, null);
        } else if (type == 5) {
            handleEvent(122, null);
        }
    }

    @Override
    public final void close() {
        // Close request. In the loading state it shows an error dialog, and in the detail state it
        // finishes the ad.
        handleEvent(104, null);
    }

    @Override
    public final void onCloseClick() {
        // Close button. In the playing state it opens the exit dialog.
        handleEvent(1041, null);
    }

    @Override
    public final void onDownloadClick() {
        // Download button, handled as message 131 in the playing state.
        handleEvent(131, null);
    }

    @Override
    public final void replay() {
        // Replay, handled in the detail state.
        handleEvent(105, null);
    }

    @Override
    public final void onDownloadLink(final Object obj) {
        // Download link from the page, handled as message 111 in the detail state.
        handleEvent(111, obj);
    }

    @Override
    public final void onWebLink(final Object url) {

        // Builds click URLs for action "6" with the play time, current time, play count and
        // durations. Only the first URL is opened, and only then is 117 sent to finish.
        final PlaybackState state = new PlaybackState(mAdResponse);
        List<String> confirmUrls = state.adResponse != null ? state.adResponse.getClickUrls(
                "6", PlaybackState.playTime + "",
                PlaybackState.currentTimeSeconds() + "", PlaybackState.getPlayCount()
                        + "", PlaybackState.getRequestDuration() + "",
                PlaybackState.getLoadDuration() + "") : null;

        // 上报弹出确认的回执
        if (confirmUrls != null && !confirmUrls.isEmpty()) {
            CommonUtils.openUrl(mContext, confirmUrls.get(0));
            handleEvent(117, url);
        }
    }

    @Override
    public final void reportAdClick(final Object url) {
        // Sends the click report only once. A non-null url sends the third-party click only.
        // Otherwise the tp value depends on mode and state. For example, split mode outside full
        // screen in state 4 gives "6&tp=4".
        if (!mClickReported) {
            final PlaybackState state = new PlaybackState(mAdResponse);
            if (url != null) {
                state.reportThirdClick();
            } else {
                int trackParam;
                if (mFullVideoMode) {
                    trackParam = mState == 3 ? 1 : 2;
                } else if (mFullScreen) {
                	trackParam = mState == 3 ? 5 : 6; 
                } else {
                	trackParam = mState == 3 ? 3 : 4; 
                }

				final String trackParamStr  = "&tp=" + trackParam;
                final List<String> clickUrls = state.adResponse != null ? state.adResponse.getActionUrls(
                        "6" + trackParamStr, PlaybackState.playTime + "", PlaybackState.currentTimeSeconds() + "", PlaybackState.getPlayCount() + "", PlaybackState.getRequestDuration() + "",
                        PlaybackState.getLoadDuration() + "") : null;
                state.pendingUrls = clickUrls;
                CommonUtils.debugLog("reportClick :" + state.pendingUrls);

                state.execute();

                final PlaybackState safeState = new PlaybackState(state.adResponse);
                safeState.reportThirdClick();
            }
        	mClickReported = true;
        }
        CommonUtils.debugLog("COMMAND_STAT_CLICK");
    }

    /**
     * Launch report, code 3. It is sent at most once.
     */
    private void reportStart() {
        if (mStartReported) {
            return;
        }

        mStartReported = true;

        final PlaybackState report = new PlaybackState(mAdResponse);
        report.pendingUrls = report.reportUrls(3);
        CommonUtils.debugLog("reportStart :" + report.pendingUrls);
        report.execute();
    }

    @Override
    public final void onDeepLink(final Object purl) {
        // Reports the launch before finishing with 203 in the detail state.
        reportStart();
        handleEvent(118, null);
        CommonUtils.debugLog("COMMAND_LAUNCH_APP");
    }

    @Override
    public final void onPageLoaded(final Object arg) {
        // Page loaded. In the detail state it triggers the completion or skip reports.
        handleEvent(120, null);
    }

    @Override
    public final void play() {
        // Play request, the same as message 124 used by the fetch and preload states.
        handleEvent(124, null);
    }

    @Override
    public final boolean isFullScreen() {
        return mFullScreen;
    }

    @Override
    public final boolean isLandscape() {
        return mLandscape;
    }

    @Override
    public final JSONObject getInfo() {
        // putOpt skips null values, so either key can be missing. Any exception returns null
        // instead of a partial object.
        JSONObject object = new JSONObject();
        try {
            if (mAdResponse != null) {
                object.putOpt("adsInfo", mAdResponse.adsJson);
            }

            if (mDeviceInfoTask != null) {
                object.putOpt("deviceInfo", mDeviceInfoTask.requestJson);
            }
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.debugLog("getJSData " + e.toString());
            return null;
        }
    }

    @Override
    public final void sendData(String url) {
        // URL sent from the page. Only the detail state reports it.
        handleEvent(129, url);
    }

    @Override
    public final void onSkipClick() {
        final VideoPlayWindow playWindow = mVideoWindow.getVideoPlayWindow();
        // A skip is accepted only while the skip text view exists and shows non-empty text.
        boolean isShowingSkipText=playWindow.skipText!=null?!TextUtils.isEmpty(playWindow.skipText.getText()):false;
        if (isShowingSkipText) {
            handleEvent(106, null);
        }
    }

    @Override
    public final void onVideoPrepared() {
        // Player prepared. In the playing state it posts the control refresh.
        handleEvent(107, null);
    }

    @Override
    public final void onRequestFailed(final AdRequestTask task) {
        CommonUtils.debugLog("requesterror " + task.errorMessage);
        // Request failures use reason 400, and message 110 shows the error for the current state.
        mErrorCode = 400;
        handleEvent(110, null);
    }

    @Override
    public final void onResponseReceived(final AdResponse response) {
        // A response without ads counts as a request failure, also with reason 400.
        if (response.ads.size() <= 0) {
            mErrorCode = 400;
            handleEvent(110, null);
            return;
		}
        // The response must be stored before 112 is sent, because the handlers read it through
        // getCurrentAdItem.
        mAdResponse = response;
        // 记录广告响应的时间
        PlaybackState.loadStartTime = System.currentTimeMillis();
        handleEvent(112, response);
        
        if (mVideoWindow != null) {
        	mVideoWindow.getVideoPlayWindow().setVideoAd(getCurrentAdItem());
        }
        // The expiry is computed after handling 112. For example, expired = 30 gives 1800000 ms,
        // counted from mAdReceiveTime.
        mAdExpireDuration = 60 * 1000 * getCurrentAdItem().expired;
		mAdReceiveTime = System.currentTimeMillis();
		CommonUtils.debugLog("成功接收到广告，开始计算物料保质期 ：" + mAdExpireDuration );
    }
	
    @Override
    public final AdContext getAdContext() {
        // Requires mActivity, whose Application is used. The ad block key comes from the holder.
        AdContext adContext = new AdContext(mActivity.getApplication());
        adContext.adBlockKey = mScaleHolder.adId;
        return adContext;
    }

    @Override
    public final void onFailure(final DownloadResult result) {
        // Code 101 is a video download failure and shows the error only when the activity and
        // window exist. Any other code is an APK failure and is only logged.
        if (result.code == 101) {
            if (mActivity != null && mVideoWindow != null) {
                CommonUtils.debugLog("下载视频失败");
                mErrorCode = 401;

                handleEvent(110, null);
            }
        } else {
            CommonUtils.debugLog("下载apk失败");
        }

    }

    /**
     * Returns the first ad, or null before a response. onResponseReceived rejects empty lists, so
     * get(0) has an item.
     */
    private AdResponse.AdItem getCurrentAdItem() {
        if (mAdResponse == null) {
            return null;
        }
        return mAdResponse.ads.get(0);
    }

    @Override
    public final void onSuccess(final DownloadResult result) {
        if (result.code == 101) {
            CommonUtils.debugLog("下载视频成功 " + result.filePath);
            getCurrentAdItem().pageUrl  = "file://" + result.pagePath;
            getCurrentAdItem().videoUrl = "file://" + result.filePath;
            handleEvent(101, null);
            return;
        }
        // 下载apk
        if (!result.finished) {
            final PlaybackState report = new PlaybackState(mAdResponse);
            report.pendingUrls = report.reportUrls(1);
            CommonUtils.debugLog("reportDownload :" + report.pendingUrls);
            report.execute();
            CommonUtils.debugLog("报告下载成功 " + result.filePath);
        }
        mDownloadedPath = result.filePath;
        CommonUtils.installApk(mActivity, mDownloadedPath);
        handleEvent(113, null);

    }

    /**
     * Message 114 is background and 115 is foreground. The flag is set before dispatching, so the
     * handlers see the new value.
     */
    public final void onVisibilityChanged(int changedView) {
        if (changedView == 114) {
            mForeground = false;
            handleEvent(114, null);
        } else if (changedView == 115) {
            mForeground = true;
            handleEvent(115, null);
        }
    }

    @Override
    public final void onResult(final DataEvent event) {
        CommonUtils.debugLog("预展示缩略图path " + event.path);
        final Bitmap photoBmp = BitmapFactory.decodeFile(event.path);
        final AdResponse.AdItem item = getCurrentAdItem();
        // A file that does not decode leaves the previous cover unchanged.
        if (photoBmp != null) {
            // 播放前要显示的图片
            item.bitmap = photoBmp;
            if (mVideoWindow != null) {
                mVideoWindow.setVideoPicture(item.bitmap);
            }
        }
    }

    /**
     * Focus gained becomes 127 and focus lost becomes 128. Only the playing state handles them.
     */
    public final void onFocusChanged(final boolean haveFocus) {
        if (haveFocus) {
            handleEvent(127, null);
        } else {
            handleEvent(128, null);
        }
    }

}
