/*
 * Lays out a video ad over a VideoView: a close button at the top left, a skip label with a
 * circular progress ring at the top right, and sound, scale and download buttons along the bottom,
 * all starting hidden. Clicks, touches and the prepared callback go to the VideoControl set by
 * setVideoViewClickListener, with clicks told apart by view ids 1001, 2, 3 and 4. After
 * preparation, a once-per-second timer works out the skip label and posts it to the UI thread.
 * showAd and restore rebuild the bottom buttons for the compact or plain layout, and pauseVideo
 * arms a flag so the next completed seek restarts playback.
 */
package com.nordaza.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordaza.AdResponse;
import com.nordaza.BitmapLoader;
import com.nordaza.CommonUtils;
import com.nordaza.PlaybackState;
import com.nordaza.VideoControl;
import com.nordaza.sdk.widget.BiddingXImageView;
import com.nordaza.sdk.widget.CircularProgressBar;
import com.nordaza.sdk.widget.DownloadButton;
import com.nordaza.sdk.widget.ScaleButton;
import com.nordaza.sdk.widget.SoundWidget;

import java.util.Timer;
import java.util.TimerTask;

/*
 * 视频广告的一般逻辑实现
 * 1，元素布局规则
 * 2，元素功能实现
 * 3，设置功能监听
 */
public class VideoPlayWindow extends RelativeLayout implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        View.OnClickListener, View.OnTouchListener {
    /**
     * updateSkipText casts this to Activity, so the window must be built with an Activity context.
     */
    public Context context;

    /* 用于播放视频的VideoView */
    VideoView videoView = null;

    /* 音量控件 */
    public SoundWidget soundButton = null;

    /* 放大控件 */
    public ScaleButton scaleButton = null;

    /* 下载控件 */
    public DownloadButton downloadButton = null;

    /* 跳过广告按钮 */
    public TextView skipText = null;

    /**
     * Static, so one label text is shared by every window; the timer writes it and updateSkipText
     * copies it into skipText.
     */
    private static String buttonText = "";

    /* 进度条 */
    CircularProgressBar progressBar = null;

    /* 关闭按钮 */
    ImageView closeButton = null;

    /**
     * watermark
     **/
    public BiddingXImageView brandImage = null;

    /**
     * Base button size in dp; the close button uses 4 dp less, and the brand image is twice this
     * wide.
     */
    private float buttonSize = 23.0f;

    private VideoControl listener = null;

    /**
     * Set by pauseVideo and consumed by onSeekComplete, which restarts playback once.
     */
    private boolean resumeAfterSeek = false;
    /**
     * 用来记录暂停时结束的时间
     **/
    int pausePosition = 0;
    /**
     * ad model
     **/
    private AdResponse.AdItem adInfo = null;

    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Read only while the bottom buttons are built, so a change takes effect when showAd or
     * restore rebuilds them.
     */
    public boolean isCompact = false;
    /**
     * In compact mode, 0 puts the sound button left of the download button. In showAd, 4 hides the
     * download button.
     */
    public int layoutMode = 0;

    /**
     * 构建视频播放窗口
     */
    public VideoPlayWindow(Context context) {
        super(context);

        this.context = context;

        videoView = new SFVideoView(context);
        // The ids matter: onClick dispatches on them, and RelativeLayout rules such as LEFT_OF 6
        // and LEFT_OF 4 refer to them.
        videoView.setId(1);

        RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        videoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        addView(videoView, videoViewLayoutParams);
        videoView.setOnTouchListener(this);
        videoView.setOnPreparedListener(this);

        // 左上角关闭按钮
        Bitmap closeBitmap = BitmapLoader.loadFromFilesDir(context, "close.png");
        closeButton = new ImageView(context);
        closeButton.setId(1001);

        // 23 dp less 4 gives a 19 dp close button, for example 38 px at density 2.0.
        int sizeCloseButton = dpToPx(context, buttonSize - 4);

        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(sizeCloseButton, sizeCloseButton);
        ViewGroup.LayoutParams closeButtonViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        closeButton.setLayoutParams(closeButtonViewLayoutParams);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        closeButton.setAdjustViewBounds(true);
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setImageBitmap(closeBitmap);
        closeButton.setMaxHeight(sizeCloseButton);
        closeButton.setMaxWidth(sizeCloseButton);

        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        closeButtonLayoutParams.topMargin = dpToPx(context, 8);
        closeButtonLayoutParams.leftMargin = dpToPx(context, 8);
        addView(closeButton, closeButtonLayoutParams);

        closeButton.setOnClickListener(this);

        // 全屏扩展按钮
        addScaleButton(context);
        // In the constructor isCompact is still false, so the scale, download and sound buttons
        // first take the plain layout.
        if (scaleButton != null)
            scaleButton.setVisibility(View.INVISIBLE);

        // 下载按钮
        addDownloadButton(context);
        if (downloadButton != null)
            downloadButton.setVisibility(View.INVISIBLE);

        // 跳过按钮
        {
            // The skip label and progress ring sit side by side in a LinearLayout pinned to the
            // top right of the window.
            LinearLayout skipLayout = new LinearLayout(context);

            skipText = new TextView(context);
            skipText.setTextColor(Color.WHITE);
            skipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            int margin = dpToPx(context, 4);
            skipText.setPadding(margin, margin, margin, margin);
            skipText.setId(2);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;

            skipText.setOnClickListener(this);

            layoutParams.topMargin = dpToPx(context, 4);
            layoutParams.rightMargin = dpToPx(context, 4);
            skipLayout.addView(skipText, layoutParams);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(context, 28), CommonUtils.dpToPx(context, 28));
            progressBar = new CircularProgressBar(context);
            progressBar.setId(85);

            skipLayout.addView(progressBar, linearLayoutParams);

            LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            int marginVal = dpToPx(context, 8);
            linearLayoutParams.rightMargin = marginVal;
            linearLayoutParams.topMargin = marginVal;

            addView(skipLayout, layoutParams2);

            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
        }

        // 声音按钮
        addSoundButton(context);
        if (soundButton != null)
            soundButton.setVisibility(View.INVISIBLE);
    }

    /**
     * A new view is created on each call, so showAd removes the old sound button before calling it
     * again.
     */
    private void addSoundButton(Context context) {
        soundButton = new SoundWidget(context);
        soundButton.setId(6);

        int sizeSoundButton = dpToPx(context, buttonSize);
        LayoutParams layoutParams = new LayoutParams(sizeSoundButton,
                sizeSoundButton);
        soundButton.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        soundButton.setMaxHeight(sizeSoundButton);
        soundButton.setMaxWidth(sizeSoundButton);
        soundButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        soundButton.setAdjustViewBounds(true);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // In compact mode, layoutMode 0 places it left of the download button (id 4) and any other
        // value at the right edge; outside compact mode it is added but GONE.
        if (isCompact) {
            if (layoutMode == 0) {
                layoutParams.addRule(RelativeLayout.LEFT_OF, 4);
                layoutParams.rightMargin = dpToPx(context, 16);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.rightMargin = dpToPx(context, 8);
            }
        } else {
            soundButton.setVisibility(GONE);
        }

        layoutParams.bottomMargin = dpToPx(context, 8);
        addView(soundButton, layoutParams);
    }

    /**
     * Each call adds a new view with its own click listener, so callers remove the previous scale
     * button first.
     */
    public void addScaleButton(Context context) {
        int sizeScaleButton;

        scaleButton = new ScaleButton(context);
        scaleButton.setId(3);

        sizeScaleButton = dpToPx(context, buttonSize);
        LayoutParams layoutParams = new LayoutParams(sizeScaleButton,
                sizeScaleButton);
        scaleButton.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        scaleButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        scaleButton.setAdjustViewBounds(true);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.bottomMargin = dpToPx(context, 8);

        // The compact version sits left of the sound button (id 6) using scalemini.png; otherwise
        // it sits at the bottom right using scale.png.
        if (isCompact) {
            layoutParams.addRule(RelativeLayout.LEFT_OF, 6);
            layoutParams.rightMargin = dpToPx(context, 16);

            Bitmap bmpMini = BitmapLoader.loadFromFilesDir(this.context, "scalemini.png");
            scaleButton.setImageBitmap(bmpMini);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.rightMargin = dpToPx(context, 8);
            Bitmap bmpMini = BitmapLoader.loadFromFilesDir(this.context, "scale.png");
            scaleButton.setImageBitmap(bmpMini);
        }

        addView(scaleButton, layoutParams);

        scaleButton.setOnClickListener(this);
    }

    /**
     * Each call creates a new view with id 4; showAd and restore remove the previous one before
     * calling it.
     */
    public void addDownloadButton(Context context) {
        downloadButton = new DownloadButton(context);
        downloadButton.setId(4);
        int sizeDownloadButton = CommonUtils.dpToPx(context, buttonSize);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(sizeDownloadButton, sizeDownloadButton);

        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayoutParams.bottomMargin = dpToPx(context, 8);
        // Compact mode pins it to the bottom right, plain mode to the bottom left.
        if (isCompact) {
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeLayoutParams.rightMargin = dpToPx(context, 8);
        } else {
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relativeLayoutParams.leftMargin = dpToPx(context, 8);
        }

        addView(downloadButton, relativeLayoutParams);

        downloadButton.setOnClickListener(this);
    }

    /**
     * 设置视频播放结束的监听器
     */
    public void setOnCompleteListener(MediaPlayer.OnCompletionListener listener) {
        videoView.setOnCompletionListener(listener);
    }

    /**
     * 设置视频播放异常的监听器
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        videoView.setOnErrorListener(listener);
    }

    /**
     * 获得视频剩余时间(秒)
     */
    public int getRemainTime() {
        // The millisecond difference is divided by 1000 and truncated: 15500 ms total with 3200 ms
        // played gives 12.
        return (videoView.getDuration() - videoView.getCurrentPosition()) / 1000;
    }

    /**
     * 获得视频总时间（秒）
     */
    private int getVideoDuration() {
        return videoView.getDuration() / 1000;
    }

    /**
     * 获得当前播放时间（秒）
     */
    public int getCurPlayTimeBySeconds() {
        return videoView.getCurrentPosition() / 1000;
    }

    /**
     * 设置监听
     */
    public void setVideoViewClickListener(VideoControl listener) {
        this.listener = listener;
    }

    /**
     * dp
     */
    private static int dpToPx(Context context, float dp) {
        // Scales by display density, so 23 dp at density 2.0 becomes 46 px; the cast drops any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 拦截点击事件
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();

        // Only ACTION_DOWN is reported to the listener.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onVideoTouch();
                }
                break;
            default:
                break;
        }
        // Returning false leaves the touch to the VideoView's own handling.
        return false;
    }

    /**
     * 暂停视频
     */
    public final void pauseVideo() {
        try {
            savePlayTime();

            // A position of 0 or less means playback has not begun, so nothing is paused and
            // resumeAfterSeek stays false, though savePlayTime has already run.
            int temp = videoView.getCurrentPosition();
            CommonUtils.debugLog("pauseVideo temp" + temp);

            if (temp <= 0) {
                return;
            }

            pausePosition = videoView.getCurrentPosition();

            CommonUtils.debugLog("pauseVideo " + pausePosition);
            videoView.pause();
            // The ring is hidden and reset while paused; onSeekComplete shows it again.
            progressBar.setVisibility(View.INVISIBLE);
            resetProgress();
            resumeAfterSeek = true;
        } catch (Exception e) {
            // Exceptions are only logged, so any steps after the failing one are skipped.
            CommonUtils.debugLog(e.toString());
        }
    }

    /**
     * 保存播放时间
     */
    public final void savePlayTime() {
        // Seconds, truncated, stored in the shared static every report sends as play_time.
        PlaybackState.playTime = videoView.getCurrentPosition() / 1000;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until a VideoControl has been set.
        if (listener != null) {
            switch (v.getId()) {
                case 1001:
                    listener.onCloseClick();
                    break;
                case 2:
                    listener.onSkipClick();
                    break;
                case 3:
                    listener.toFullScreen();
                    break;
                case 4:
                    listener.onDownloadClick();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onVideoPrepared();
            // The seek listener is attached only here, so onSeekComplete fires only for players
            // prepared while a listener was set.
            mediaPlayer.setOnSeekCompleteListener(this);

            // 设置跳过时间
            if (timer == null && timerTask == null) {
                // The timer is built only when both fields are null, so a later prepare reuses a
                // running timer, and one is started again only after cancelTimer.
                timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public final void run() {
                        // This runs on the Timer's own thread, so it only sets the static text and
                        // leaves view changes to updateSkipText.
                        if (getAdInfo(VideoPlayWindow.this) != null) {
                            // Skip is offered only when videoControl is 1 and videoSkip is
                            // positive; the label stays empty until videoSkip seconds have played,
                            // unless CommonUtils.playCount is above 1.
                            if (getAdInfo(VideoPlayWindow.this).videoControl == 1 && getAdInfo(VideoPlayWindow.this).videoSkip > 0) {
                                // With videoSkip 5 and playCount 1, seconds 0 to 4 keep the label
                                // empty, and at second 5 the skip text appears.
                                if (getCurPlayTimeBySeconds() < getAdInfo(VideoPlayWindow.this).videoSkip && CommonUtils.playCount <= 1) {
                                    setButtonText("");
                                } else {
                                    setButtonText("跳过广告");
                                    // Once the skip text is shown the timer stops, so this
                                    // window's task never clears the label again.
                                    stopTimer(VideoPlayWindow.this);
                                }
                            } else {
                                setButtonText("");
                            }
                            updateSkipText(VideoPlayWindow.this);
                        }
                    }
                };

                // The first run is immediate, then it repeats every 1000 ms.
                timer.schedule(timerTask, 0, 1000);
            }
        }
    }

    /**
     * 离开页面,恢复功能控件为初始状态
     */
    public final void leavePage() {
        // Sound is paused only if it is on; pressMuted is kept so enterPage can resume it.
        if (soundButton != null) {
            SoundWidget sound = soundButton;
            CommonUtils.debugLog("leaveViewPage " + !sound.pressMuted);
            if (!sound.pressMuted) {
                sound.mute();
            }
        }

        resetProgress();
    }

    /**
     * 进入页面
     */
    public final void enterPage() {
        if (soundButton != null) {
            SoundWidget sound = soundButton;
            CommonUtils.debugLog("enterPage " + !sound.pressMuted);
            if (!sound.pressMuted) {
                sound.unmute();
            }
        }
    }

    /**
     * 压入广告model
     */
    public void setVideoAd(AdResponse.AdItem ad) {
        adInfo = ad;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * 重置进度条
     */
    public final void resetProgress() {
        if (progressBar != null) {
            progressBar.reset();
        }
    }

    /**
     * isCompact is set first, so every button rebuilt below picks its compact position.
     */
    public final void showAd() {
        isCompact = true;

        // Download is rebuilt first because the compact sound button with layoutMode 0 is placed
        // left of id 4.
        removeView(downloadButton);
        addDownloadButton(context);

        soundButton.setVisibility(View.VISIBLE);

        // 添加Brand
        if (!TextUtils.isEmpty(adInfo.logoUrl)) {
            // The logo bitmap is read under the logo URL's hashCode plus .png; a hash of 123 gives
            // 123.png, and a negative hash keeps its minus sign.
            Context context = this.context;

            // 位置9表示不显示
            if (adInfo != null && adInfo.logoPosition != 9
                    && !(TextUtils.isEmpty(adInfo.logoUrl))) {
                // An existing brand view is reused with only its bitmap and visibility refreshed,
                // so it keeps the position it was first given.
                if (brandImage != null) {
                    brandImage.setImageBitmap(BitmapLoader.loadFromSdCard(
                            this.context, adInfo.logoUrl.hashCode() + ".png"));
                    brandImage.setVisibility(View.VISIBLE);
                } else {
                    brandImage = new BiddingXImageView(context);
                    brandImage.setId(7);
                    // The brand image is 46 dp wide (twice 23) and 16 dp high.
                    final int sizeBrandImage = dpToPx(context, buttonSize * 2.0f);
                    final int sizeBrandImage2 = dpToPx(context, 16);

                    LayoutParams layoutParams = new LayoutParams(
                            sizeBrandImage, sizeBrandImage2);
                    brandImage.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    brandImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    brandImage.setMaxWidth(sizeBrandImage);
                    brandImage.setMaxHeight(sizeBrandImage2);
                    brandImage.setAdjustViewBounds(true);

                    // Position 2 is bottom left, 3 top left, 0 top right and 1 bottom right; any
                    // other value adds no alignment rule.
                    if (adInfo.logoPosition == 2) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    } else if (adInfo.logoPosition == 3) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    } else if (adInfo.logoPosition == 0) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else if (adInfo.logoPosition == 1) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }

                    layoutParams.leftMargin = dpToPx(context, 0);
                    layoutParams.bottomMargin = dpToPx(context, 0);

                    if (adInfo != null) {
                        brandImage.setImageBitmap(BitmapLoader
                                .loadFromSdCard(this.context, adInfo.logoUrl
                                        .hashCode() + ".png"));
                    }

                    addView(brandImage, layoutParams);

                    if (adInfo.logoPosition != 9) {
                        brandImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (downloadButton != null) {
            // layoutMode 4 hides the newly rebuilt download button.
            if (layoutMode == 4) {
                downloadButton.setVisibility(View.GONE);
            }
        }

        // Sound is rebuilt before scale because the compact scale button is placed LEFT_OF id 6.
        removeView(soundButton);
        addSoundButton(context);

        removeView(scaleButton);
        addScaleButton(context);
    }

    /**
     * Back in its small container from the full-screen activity, the controls take the small
     * layout again.
     */
    public final void restore() {
        // Clearing isCompact before rebuilding returns scale to the bottom right and download to
        // the bottom left; the sound button is only hidden, not rebuilt.
        isCompact = false;
        if (soundButton != null) {
            soundButton.setVisibility(View.INVISIBLE);
        }
        if (brandImage != null) {
            brandImage.setVisibility(View.INVISIBLE);
        }
        removeView(scaleButton);
        addScaleButton(context);
        removeView(downloadButton);
        addDownloadButton(context);
    }

    /**
     * Both fields are nulled so that onPrepared's check lets a new timer start.
     */
    void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public void onSeekComplete(MediaPlayer mediaPlayer) {
        CommonUtils.debugLog("onSeekComplete ");

        // The flag is cleared before start, so only the first seek completion after pauseVideo
        // restarts playback.
        if (resumeAfterSeek) {
            resumeAfterSeek = false;
            videoView.start();
            if (progressBar != null) {
                // The ring gets remaining and total milliseconds: at 4000 of 10000 ms it receives
                // 6000 and 10000.
                int tempDuration = videoView.getDuration() - videoView.getCurrentPosition();
                progressBar.setProgress(tempDuration, videoView.getDuration());
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static accessors give the anonymous timer and UI-thread tasks their way into instance state.
     */
    public static AdResponse.AdItem getAdInfo(VideoPlayWindow videoPlayWindow) {
        return videoPlayWindow.adInfo;
    }

    public static void setButtonText(String buttonText) {
        VideoPlayWindow.buttonText = buttonText;
    }

    public static void stopTimer(VideoPlayWindow videoPlayWindow) {
        videoPlayWindow.cancelTimer();
    }

    /**
     * Posts to the UI thread through the window's context, which must therefore be an Activity.
     */
    public static void updateSkipText(final VideoPlayWindow self) {
        if (self.context != null) {
            ((Activity) self.context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (getSkipText(self) != null) {
                                // Text and click listener are set again only when the label
                                // differs from what is shown, so an unchanged label is left alone
                                // each second.
                                if (!getButtonText().equals(getSkipText(self).getText().toString())) {
                                    getSkipText(self).setText(getButtonText());
                                    getSkipText(self).setOnClickListener(self);
                                }
                            }
                        }
                    }
            );
        }
    }

    public static TextView getSkipText(VideoPlayWindow videoPlayWindow) {
        return videoPlayWindow.skipText;
    }

    public static String getButtonText() {
        return buttonText;
    }
}
