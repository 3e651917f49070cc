/*
 * Builds the ad's full-screen player container as a `RelativeLayout` stacking five children: the
 * ad WebView, the `VideoPlayWindow`, a `VideoShot` cover image, a centred loading spinner and a
 * centred play button. `showCover`, `showLoading`, `playVideo` and `loadWebUrl` each set the
 * visibility of every layer, moving the ad between cover, loading, playback and web page.
 * `pauseVideo` saves the play position and `seekToSavedPosition` returns to it. A `pausePosition`
 * of 0 tells `setControlsVisible` whether to start the countdown. Orientation changes remove and
 * re-add the WebView at a new size, then resend the display scene to the page.
 */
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

import com.nordaza.CommonUtils;
import com.nordaza.PlaybackState;
import com.nordaza.VideoAdController;
import com.nordaza.PromptDialog;

public class VideoWindow extends RelativeLayout {
    private ProgressBarView progressBar = null;
    public VideoPlayWindow playWindow = null;
    private PlayButton playButton = null;
    private VideoShot videoShot = null;
    private Bitmap picture = null;
    private PromptDialog dialog;
    /**
     * Fixed view id given to the WebView; the orientation methods use it to test whether the
     * WebView is currently a child before removing it.
     */
    private int webViewId = 34438;
    private VideoWebView webView = null;
    private Context context = null;
    private boolean landscape = false;
    private VideoAdController controller = null;
    /**
     * Last URL handed to the WebView; `loadWebUrl` reloads only when the URL changes, and it
     * starts empty, so the first non-empty URL always loads.
     */
    private String currentUrl = "";

    public VideoWindow(Context context, VideoAdController controller) {
        super(context);
        this.context = context;
        this.controller = controller;
        setBackgroundColor(0xFF000000);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);

        webView = new VideoWebView(context, controller);
        webView.setId(webViewId);
        // Added before the other layers, so at first it is drawn beneath them; the children added
        // later cover it where they overlap.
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
        // Caps the spinner image at 100 dp in each direction; it sits centred in a 100 dp square
        // slot.
        progressBar.setMaxHeight(CommonUtils.dpToPx(context, 100));
        progressBar.setMaxWidth(CommonUtils.dpToPx(context, 100));
        progressBar.setScaleType(ImageView.ScaleType.CENTER);

        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(context, 100),
                CommonUtils.dpToPx(context, 100));
        lp5.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(progressBar, lp5);
        progressBar.setVisibility(View.INVISIBLE);

        playButton = new PlayButton(context);
        RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(
                CommonUtils.dpToPx(context, 50), CommonUtils.dpToPx(context, 50));
        lp6.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(playButton, lp6);
        // Play taps go straight to the controller; with a null controller the tap does nothing.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoWindow.getController(VideoWindow.this) != null) {
                    VideoWindow.getController(VideoWindow.this).play();
                }
            }
        });
    }

    public VideoPlayWindow getVideoPlayWindow() {
        return playWindow;
    }

    private void addWebView() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        LayoutParams lp;
        // Landscape uses the full display size in pixels, such as 1920x1080 on that display.
        // Portrait keeps the full width but only 300 dp of height, centred.
        if (landscape) {
            lp = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } else {
            lp = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, CommonUtils.dpToPx(getContext(), 300));
        }
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Re-adding appends the view last, so after an orientation change the WebView is drawn
        // above the other children.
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
        // The spinner's drawable animation is started on every call, not only when the spinner was
        // hidden.
        progressBar.progressDrawable.start();
        webView.setVisibility(View.INVISIBLE);
        playWindow.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.VISIBLE);
    }

    public final void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    public final void playVideo(String url) {
        CommonUtils.debugLog("开始播放视频" + url);
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        playWindow.setVisibility(View.VISIBLE);
        playWindow.videoView.setVideoPath(url);
        // Resetting to 0 marks a fresh start, which lets `setControlsVisible` launch the countdown
        // for this video.
        playWindow.pausePosition = 0;
        playWindow.videoView.start();
        PlaybackState.state = 15;
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
    }

    public void setListeners(VideoAdController listener) {
        playWindow.setOnErrorListener(listener);
        playWindow.setOnCompleteListener(listener);
    }

    public void setVideoViewClickListener(VideoAdController controller) {
        playWindow.setVideoViewClickListener(controller);
    }

    public final void setControlsVisible(boolean visible) {
        if (visible) {
            VideoPlayWindow window = playWindow;
            window.skipText.setVisibility(View.VISIBLE);
            window.closeButton.setVisibility(View.VISIBLE);
            // The window itself handles close taps; the listener is set again each time the
            // controls are shown.
            window.closeButton.setOnClickListener(window);
            window.scaleButton.setVisibility(View.VISIBLE);
            // start the countdown only if it is not running and playback began from the start
            if (!window.progressBar.running && window.pausePosition == 0) {
                // Passes the remaining time and the total duration in milliseconds. For example,
                // 5000 ms into a 30000 ms video gives 25000 and 30000.
                window.progressBar.startCountdown(window.videoView.getDuration() - window.videoView.getCurrentPosition(),
                        window.videoView.getDuration());
                window.progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            playWindow.skipText.setVisibility(View.INVISIBLE);
            playWindow.closeButton.setVisibility(View.INVISIBLE);
            playWindow.scaleButton.setVisibility(View.INVISIBLE);
            playWindow.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public final void pauseVideo() {
        // Any exception from saving, pausing or cancelling the timer is only logged, so callers
        // never see a failure here.
        try {
            // The position is saved before pausing so `seekToSavedPosition` can resume there; a
            // non-zero value also keeps the countdown from restarting.
            playWindow.savePlayTime();
            playWindow.videoView.pause();
            playWindow.progressBar.setVisibility(View.INVISIBLE);
            playWindow.cancelTimer();
            playWindow.resetProgress();
        } catch (Exception e) {
            CommonUtils.debugLog(e.toString());
        }
    }

    public final void loadWebUrl(String url, String deepLink) {
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
        playWindow.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        // The deep link is stored before the page finishes, because `onPageFinished` reads it.
        webView.setDeepLink(deepLink);
        // Before the first page load this call does nothing; the scene is then sent from
        // `onPageFinished`.
        webView.setVideoDisplayMode();
        // The same URL is not reloaded, so the page keeps its state and only receives the scene
        // again.
        if (!currentUrl.equals(url)) {
            webView.loadUrl(url);
            currentUrl = url;
        }
    }

    public final void showErrorDialog(Context context, String target, int type, OnClickListener listener) {
        if (context != null) {
            // Each call builds a new dialog and replaces the stored reference; it cannot be
            // dismissed by cancelling, only through its own buttons and listener.
            dialog = new PromptDialog(context, type, target, listener);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public PromptDialog getVideoDialog() {
        // Returns the dialog only while it is on screen, so callers cannot act on a dismissed one.
        if (dialog != null && dialog.isShowing()) {
            return dialog;
        }
        return null;
    }

    public final void seekToSavedPosition() {
        CommonUtils.debugLog("startVideo " + playWindow.pausePosition);
        playWindow.videoView.seekTo(playWindow.pausePosition);
    }

    public Bitmap getVideoPicture() {
        return picture;
    }

    public void setVideoPicture(Bitmap picture) {
        // A null bitmap is ignored, and both the stored picture and the cover image stay
        // unchanged.
        if (picture != null) {
            this.picture = picture;
            Resources res = context.getResources();
            BitmapDrawable bd = new BitmapDrawable(res, picture);
            videoShot.setImageDrawable(bd);
        }
    }

    public final void hideScaleButton() {
        playWindow.scaleButton.setVisibility(View.GONE);
    }

    public final void hideEndFrame() {
        playWindow.downloadButton.setVisibility(View.GONE);
        playWindow.layoutMode = 4;
        // `showAd` runs only when the play window is compact; otherwise only the download button
        // and layout mode change.
        if (playWindow.isCompact) {
            playWindow.showAd();
        }
    }

    public final void changeToLandscape() {
        landscape = true;
        if (webView != null) {
            // Removes the WebView only if it is attached, re-adds it sized by the new `landscape`
            // flag, then resends the scene for the new orientation.
            if (findViewById(webViewId) != null) {
                removeView(webView);
            }
            addWebView();
            webView.setVideoDisplayMode();
        }
        CommonUtils.debugLog("onChangeToLandScape");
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
        CommonUtils.debugLog("onChangeToPortrait");
    }

    /**
     * Static accessor used by the play button's click listener to reach the controller.
     */
    public static VideoAdController getController(VideoWindow window) {
        return window.controller;
    }
}
