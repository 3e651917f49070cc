package com.nordaza.sdk.video;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordaza.PlaybackState;
import com.nordaza.Utils;
import com.nordaza.VideoAdController;
import com.nordaza.VideoDialog;
import com.nordaza.VideoPlayListener;

public class VideoWindow extends RelativeLayout {
    private ProgressBarView progressBar = null;
    public VideoPlayWindow playWindow = null;
    private PlayButton playButton = null;
    private VideoShot videoShot = null;
    private Bitmap picture = null;
    private VideoDialog dialog;
    private int webViewId = 34438;
    private VideoWebView webView = null;
    private Context context = null;
    private boolean landscape = false;
    private VideoAdController config = null;
    private String currentUrl = "";

    public VideoWindow(Context context, VideoAdController config) {
        super(context);
        this.context = context;
        this.config = config;
        setBackgroundColor(0xFF000000);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);

        webView = new VideoWebView(context, config);
        webView.setId(webViewId);
        addWebView();
        webView.setVisibility(View.INVISIBLE);

        playWindow = new VideoPlayWindow(context);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(playWindow, lp2);
        playWindow.setVisibility(View.INVISIBLE);

        videoShot = new VideoShot(context);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(videoShot, lp3);

        progressBar = new ProgressBarView(context);
        ViewGroup.LayoutParams lp4 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(lp4);
        progressBar.setAdjustViewBounds(true);
        progressBar.setMaxHeight(Utils.dpToPx(context, 100));
        progressBar.setMaxWidth(Utils.dpToPx(context, 100));
        progressBar.setScaleType(ImageView.ScaleType.CENTER);

        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(Utils.dpToPx(context, 100),
                Utils.dpToPx(context, 100));
        lp5.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(progressBar, lp5);
        progressBar.setVisibility(View.INVISIBLE);

        playButton = new PlayButton(context);
        RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(
                Utils.dpToPx(context, 50), Utils.dpToPx(context, 50));
        lp6.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(playButton, lp6);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoWindow.getConfig(VideoWindow.this) != null) {
                    VideoWindow.getConfig(VideoWindow.this).onPlayClick();
                }
            }
        });
    }

    public VideoPlayWindow getmVideoPlayWindow() {
        return playWindow;
    }

    private void addWebView() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        LayoutParams lp;
        if (landscape) {
            lp = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } else {
            lp = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, Utils.dpToPx(getContext(), 300));
        }
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(webView, lp);
    }

    public final void showCover() {
        playButton.setVisibility(View.VISIBLE);
        videoShot.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        playWindow.setVisibility(View.INVISIBLE);
    }

    public final void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.animation.start();
        webView.setVisibility(View.INVISIBLE);
        playWindow.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.VISIBLE);
    }

    public final void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    public final void playVideo(String url) {
        Utils.log("开始播放视频" + url);
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        playWindow.setVisibility(View.VISIBLE);
        playWindow.videoView.setVideoPath(url);
        playWindow.savedPosition = 0;
        playWindow.videoView.start();
        PlaybackState.state = 15;
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
    }

    public void setListeners(VideoPlayListener listener) {
        playWindow.setOnErrorListener(listener);
        playWindow.setOnCompleteListener(listener);
    }

    public void setVideoViewClicListener(VideoAdController config) {
        playWindow.setVideoViewClicListener(config);
    }

    public final void setControlsVisible(boolean visible) {
        if (visible) {
            VideoPlayWindow window = playWindow;
            window.controlBar.setVisibility(View.VISIBLE);
            window.controlButton.setVisibility(View.VISIBLE);
            window.controlButton.setOnClickListener(window);
            window.scaleButton.setVisibility(View.VISIBLE);
            // start the countdown only if it is not running and playback began from the start
            if (!window.countdownBar.running && window.savedPosition == 0) {
                window.countdownBar.startCountdown(window.videoView.getDuration() - window.videoView.getCurrentPosition(),
                        window.videoView.getDuration());
                window.countdownBar.setVisibility(View.VISIBLE);
            }
        } else {
            playWindow.controlBar.setVisibility(View.INVISIBLE);
            playWindow.controlButton.setVisibility(View.INVISIBLE);
            playWindow.scaleButton.setVisibility(View.INVISIBLE);
            playWindow.countdownBar.setVisibility(View.INVISIBLE);
        }
    }

    public final void pauseVideo() {
        try {
            playWindow.savePosition();
            playWindow.videoView.pause();
            playWindow.countdownBar.setVisibility(View.INVISIBLE);
            playWindow.onVideoPaused();
            playWindow.refreshViews();
        } catch (Exception e) {
            Utils.log(e.toString());
        }
    }

    public final void loadWebUrl(String url, String deepLink) {
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
        playWindow.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        webView.setDeepLink(deepLink);
        webView.setVideoDisplayMode();
        if (!currentUrl.equals(url)) {
            webView.loadUrl(url);
            currentUrl = url;
        }
    }

    public final void showDialog(Context context, String target, int duration, OnClickListener listener) {
        if (context != null) {
            dialog = new VideoDialog(context, duration, target, listener);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public VideoDialog getVideoDialog() {
        if (dialog != null && dialog.isShowing()) {
            return dialog;
        }
        return null;
    }

    public final void seekToSavedPosition() {
        Utils.log("startVideo " + playWindow.savedPosition);
        playWindow.videoView.seekTo(playWindow.savedPosition);
    }

    public Bitmap getVideoPicture() {
        return picture;
    }

    public void setVideoPicture(Bitmap picture) {
        if (picture != null) {
            this.picture = picture;
            Resources res = context.getResources();
            BitmapDrawable bd = new BitmapDrawable(res, picture);
            videoShot.setImageDrawable(bd);
        }
    }

    public final void hidePlayButton() {
        playWindow.scaleButton.setVisibility(View.GONE);
    }

    public final void hideEndFrame() {
        playWindow.downloadButton.setVisibility(View.GONE);
        playWindow.layoutMode = 4;
        if (playWindow.isCompact) {
            playWindow.showAd();
        }
    }

    public final void changeToLandscape() {
        landscape = true;
        if (webView != null) {
            if (findViewById(webViewId) != null) {
                removeView(webView);
            }
            addWebView();
            webView.setVideoDisplayMode();
        }
        Utils.log("onChangeToLandScape");
    }

    public final void changeToPortrait() {
        landscape = false;
        if (webView != null) {
            if (findViewById(webViewId) != null) {
                removeView(webView);
            }
            addWebView();
            webView.setVideoDisplayMode();
        }
        Utils.log("onChangeToPortrait");
    }

    public static VideoAdController getConfig(VideoWindow window) {
        return window.config;
    }
}
