package com.nordaza.sdk.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.nordaza.CommonUtils;
import com.nordaza.Config;
import com.nordaza.DeviceInfo;
import com.nordaza.DownloadManager;
import com.nordaza.PlaybackState;
import com.nordaza.PrefStore;
import com.nordaza.ReportStore;
import com.nordaza.ResourceExtractor;
import com.nordaza.VideoAdController;
import com.nordaza.VideoResourceLoader;
import com.nordaza.sdk.api.VideoAdListener;
import com.nordaza.sdk.video.AudioReceiver;
import com.nordaza.sdk.video.InstallReceiver;
import com.nordaza.sdk.video.PlayButton;
import com.nordaza.sdk.video.SFVideoView;
import com.nordaza.sdk.video.VideoActivity;
import com.nordaza.sdk.video.VideoWebView;
import com.nordaza.sdk.video.VideoWindow;
import com.nordaza.stubs.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Plays the host app for the video ad SDK under Robolectric: each test is a fresh app process with
 * the ad server stand-in, and these helpers do what the device does by itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VideoAdTestBase {
    /**
     * A new server on a new ephemeral port for every test, stopped in stopServer.
     */
    protected AdServer server;
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        server = new AdServer();
        // The port changes from test to test, so this static is set again here before any SDK
        // call.
        DeviceInfo.bidUrl = server.bidUrl();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // what a fresh process starts with
        setStatic(CommonUtils.class, "videoRootPath", null);
        setStatic(ResourceExtractor.class, "extracted", false);
        setStatic(VideoResourceLoader.class, "cacheCleaned", false);
        setStatic(InstallReceiver.class, "registered", false);
        setStatic(AudioReceiver.class, "registered", false);
        setStatic(DownloadManager.class, "instance", null);
        setStatic(PrefStore.class, "prefs", null);
        // 13 matches the type VideoAdStart passes to initSDKWithPublishedID.
        Config.defaultType = 13;
        PlaybackState.playTime = 0;
        CommonUtils.resetPlayCount();
        // The ReportStore singleton survives between tests, so reports left by an earlier test are
        // dropped here.
        ReportStore.getInstance().pendingReports.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * This reaches private statics too. A renamed field throws NoSuchFieldException and fails
     * setup. A null for a primitive field throws IllegalArgumentException.
     */
    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Records each listener call as "finished 206" or "error 1 403". */
    static final class Recorder implements VideoAdListener {
        /**
         * Each call ends with a space, which toString trims. No calls give "".
         */
        final StringBuilder calls = new StringBuilder();

        public void onVideoAdFinished(int result) { calls.append("finished ").append(result).append(' '); }
        public void onVideoAdError(int result) { calls.append("error ").append(result).append(' '); }
        public void onVideoAdFinished(int id, int result) { calls.append("finished ").append(id).append(' ').append(result).append(' '); }
        public void onVideoAdError(int id, int result) { calls.append("error ").append(id).append(' ').append(result).append(' '); }

        @Override
        public String toString() {
            return calls.toString().trim();
        }
    }

    static ScaleActivity host() {
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(ScaleActivity.class).setup().get();
    }

    static VideoWindow slot(ScaleActivity host) {
        // This assumes the SDK's window is the container's first child, and throws
        // ClassCastException otherwise.
        return (VideoWindow) host.container.getChildAt(0);
    }

    static ViewGroup decor(Activity activity) {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    /** The full-screen activity the SDK asked for, as the system would start it. */
    static VideoActivity startedVideoActivity(Activity from) {
        // getNextStartedActivity also removes that intent from the queue, so a second call gets
        // the next one.
        return Robolectric.buildActivity(VideoActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * A negative type means no active network (null NetworkInfo). Otherwise a connected network of
     * that ConnectivityManager type, for example 1 for TYPE_WIFI.
     */
    void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Presses play on the cover and waits until the video view is handed the unpacked video. */
    static String play(ViewGroup root) throws InterruptedException {
        find(root, PlayButton.class).performClick();
        return awaitVideo(root);
    }

    static String awaitVideo(ViewGroup root) throws InterruptedException {
        SFVideoView video = find(root, SFVideoView.class);
        // This is polled because the path arrives only after the SDK's download and unpacking.
        // await also idles the main looper so posted steps run.
        await(() -> shadowOf(video).getVideoPath() != null);
        return shadowOf(video).getVideoPath();
    }

    /** The media player reports the video prepared. */
    static MediaPlayer prepared(ViewGroup root) {
        // The player is only an argument for the callback and never plays anything.
        MediaPlayer player = new MediaPlayer();
        // This throws NullPointerException if the SDK has not set its prepared listener yet.
        shadowOf(find(root, SFVideoView.class)).getOnPreparedListener().onPrepared(player);
        idle();
        return player;
    }

    /** The video plays to its end; returns the page URL the web view was given. */
    static String playToEnd(ViewGroup root) {
        MediaPlayer player = prepared(root);
        shadowOf(find(root, SFVideoView.class)).getOnCompletionListener().onCompletion(player);
        idle();
        // The URL is read after idle so that steps posted by onCompletion have run.
        return shadowOf(find(root, VideoWebView.class)).getLastLoadedUrl();
    }

    /** The page finishes loading. */
    static void pageLoaded(ViewGroup root) {
        VideoWebView page = find(root, VideoWebView.class);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        idle();
    }

    /** A tap on a link of the page. */
    static void tap(ViewGroup root, String url) {
        VideoWebView page = find(root, VideoWebView.class);
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldOverrideUrlLoading(page, url);
        idle();
    }

    static File videoRoot() {
        return new File(CommonUtils.getVideoRootPath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for what the SDK does next; fails if it never comes. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make 10 s. The check comes first, so a condition that already holds
        // returns without sleeping.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // One last idle and check, so a condition met during the final sleep still passes.
        idle();
        assertTrue("waited 10 s in vain", done.getAsBoolean());
    }

    /** The state the controller keeps to itself (201: ready in the background, 203: preloaded). */
    static int state(VideoAdController controller) {
        try {
            Field field = VideoAdController.class.getDeclaredField("mState");
            field.setAccessible(true);
            return field.getInt(controller);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first, parents before children, and the first match wins. It returns null when nothing
     * matches, so the callers that use the result directly then throw NullPointerException.
     */
    static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
