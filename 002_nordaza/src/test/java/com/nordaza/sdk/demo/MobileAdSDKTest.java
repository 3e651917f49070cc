package com.nordaza.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nordaza.Config;
import com.nordaza.ReportStore;
import com.nordaza.VideoAdController;
import com.nordaza.VideoAdManager;
import com.nordaza.sdk.api.MobileAdSDK;
import com.nordaza.sdk.api.VideoAd;
import com.nordaza.sdk.video.PlayButton;
import com.nordaza.sdk.video.SFVideoView;
import com.nordaza.sdk.video.VideoActivity;
import com.nordaza.sdk.video.VideoPlayWindow;
import com.nordaza.sdk.video.VideoWebView;
import com.nordaza.sdk.video.VideoWindow;
import com.nordaza.sdk.widget.ScaleButton;
import com.nordaza.sdk.widget.SoundWidget;
import com.nordaza.stubs.AdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Runs the ad SDK against the local AdServer, which records bids, tracked URLs and served paths.
 */
public class MobileAdSDKTest extends VideoAdTestBase {

    private static String results(ScaleActivity host) {
        return host.results.getText().toString().trim();
    }

    /**
     * The idle lets work posted by the click run before the caller checks results.
     */
    private static void pressDialogButton(int id) {
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(id).performClick();
        idle();
    }

    @Test
    public void initKeepsTheDefaultTypeAndRefusesEmptyIds() {
        MobileAdSDK.initSDKWithPublishedID("publisher-1", "app-1", 7);
        assertEquals(7, Config.defaultType);
        MobileAdSDK.initSDKWithPublishedID("", "app-1", 9);
        MobileAdSDK.initSDKWithPublishedID("publisher-1", null, 9);
        assertEquals(7, Config.defaultType);
    }

    @Test
    public void fullScreenAdPlaysThenItsPageAndEndsWith206() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder listener = new Recorder();
        MobileAdSDK.showFullVideo(activity, listener);
        VideoActivity full = startedVideoActivity(activity);
        String video = awaitVideo(decor(full));
        assertTrue(video, video.contains("/FULL/") && new File(Uri.parse(video).getPath()).exists());
        String page = playToEnd(decor(full));
        assertTrue(page, page.startsWith("file://") && page.endsWith("/android.html"));
        tap(decor(full), "video://close");
        assertEquals("finished 206", listener.toString());
        assertTrue(full.isFinishing());
    }

    @Test
    public void splitScreenAdPlaysInItsSlotAndComesBackAsAFreshCover() throws Exception {
        ScaleActivity host = host();
        VideoWindow first = slot(host);
        PlayButton playButton = find(first, PlayButton.class);
        assertEquals(View.VISIBLE, playButton.getVisibility());
        assertNotNull(((BitmapDrawable) playButton.getDrawable()).getBitmap()); // the bundled art
        assertTrue(play(first).contains("/SCALE/"));
        JSONObject slot = new JSONObject(server.bids.get(0)).getJSONArray("adslot").getJSONObject(0);
        assertEquals(1, slot.getInt("ad_block_key"));
        assertTrue(playToEnd(first).endsWith("/android.html"));
        tap(first, "video://close");
        assertEquals("ad 1 result 206", results(host));
        VideoWindow fresh = slot(host);
        assertNotSame(first, fresh);
        assertEquals(View.VISIBLE, find(fresh, PlayButton.class).getVisibility());
    }

    @Test
    public void adPlaysWithoutPhoneStateOrUrlArraysAndSendsAFiveDigitOperator() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setReadPhoneStatePermission(false);
        shadowOf(phone).setNetworkOperator("46000");
        server.noUrlArrays = true;
        ScaleActivity host = host();
        VideoWindow window = slot(host);
        assertTrue(play(window).contains("/SCALE/"));
        assertTrue(server.bids.get(0), server.bids.get(0).contains("\"carrier_id\":46000"));
        assertTrue(playToEnd(window).endsWith("/android.html"));
    }

    @Test
    public void scaleButtonMovesTheAdToFullScreenAndBack() throws Exception {
        ScaleActivity host = host();
        VideoWindow window = slot(host);
        play(window);
        prepared(window);
        find(window, ScaleButton.class).performClick();
        idle();
        assertEquals(0, host.container.getChildCount());
        VideoActivity full = startedVideoActivity(host);
        assertSame(window, find(decor(full), VideoWindow.class));
        find(window, ScaleButton.class).performClick();
        idle();
        assertTrue(full.isFinishing());
        assertSame(window, slot(host));
        VideoPlayWindow small = window.getVideoPlayWindow();
        assertEquals(View.INVISIBLE, small.soundButton.getVisibility());
        assertEquals(View.INVISIBLE, small.brandImage.getVisibility());
        RelativeLayout.LayoutParams scale = (RelativeLayout.LayoutParams) find(window, ScaleButton.class).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, scale.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        assertTrue(server.tracked.toString(), server.tracked.toString().contains("action=102"));

        find(window, ScaleButton.class).performClick(); // full screen again, and the system ends it
        // When the system destroys the full-screen Activity, the window is left with no parent.
        Robolectric.buildActivity(VideoActivity.class, shadowOf(host).getNextStartedActivity()).setup().pause().stop().destroy();
        assertNull(window.getParent());
    }

    /** Preloads on Wi-Fi; returns the manager once the ad's files are unpacked. */
    private VideoAdManager preload(Activity activity) throws InterruptedException {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        VideoAd ad = MobileAdSDK.createVideoAd(2);
        ad.preloadAd(activity, new Recorder());
        // 203 means the files are unpacked and the ad is waiting for play.
        await(() -> state(((VideoAdManager) ad).controller) == 203); // unpacked, waiting for play
        return (VideoAdManager) ad;
    }

    private static SFVideoView addAndPlay(Activity activity, VideoAdManager ad) {
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        ad.addVideoAd(activity, container, new Recorder());
        find(container, PlayButton.class).performClick();
        idle();
        return find(container, SFVideoView.class);
    }

    @Test
    public void preloadedAdPlaysAtOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoAdManager ad = preload(activity);
        assertEquals(1, server.bids.size());
        SFVideoView video = addAndPlay(activity, ad);
        assertNotNull(shadowOf(video).getVideoPath());
        assertEquals(1, server.bids.size());
        RelativeLayout second = new RelativeLayout(activity);
        RelativeLayout third = new RelativeLayout(activity);
        ad.addVideoAd(activity, second, new Recorder());
        ad.addVideoAd(activity, third, new Recorder());
        assertSame(third, ad.videoWindow.getParent());
        assertEquals(0, second.getChildCount());
    }

    @Test
    public void preloadedAdPastItsExpiryIsRequestedAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoAdManager ad = preload(activity);
        Field received = VideoAdController.class.getDeclaredField("mAdReceiveTime");
        received.setAccessible(true);
        // A receive time 31 minutes back counts as expired, so playing requests a new bid.
        received.set(ad.controller, System.currentTimeMillis() - Duration.ofMinutes(31).toMillis());
        SFVideoView video = addAndPlay(activity, ad);
        await(() -> shadowOf(video).getVideoPath() != null);
        assertTrue(server.bids.size() > 1);
        assertNotNull(shadowOf(video).getVideoPath());
    }

    @Test
    public void videoReadyInTheBackgroundWaitsForTheForeground() throws Exception {
        ActivityController<ScaleActivity> controller = Robolectric.buildActivity(ScaleActivity.class).setup();
        VideoWindow window = slot(controller.get());
        find(window, PlayButton.class).performClick();
        controller.pause();
        await(() -> state(((VideoAdManager) controller.get().videoAd).controller) == 201);
        SFVideoView video = find(window, SFVideoView.class);
        assertNull(shadowOf(video).getVideoPath());
        controller.resume();
        assertNotNull(shadowOf(video).getVideoPath());
    }

    @Test
    public void closeButtonAsksThenGoesOnOrQuitsWith403() throws Exception {
        ScaleActivity host = host();
        VideoWindow window = slot(host);
        play(window);
        prepared(window);
        find(window, SFVideoView.class).seekTo(6000);
        window.findViewById(1001).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        pressDialogButton(1005); // go on
        assertFalse(dialog.isShowing());
        assertEquals("", results(host));
        window.findViewById(1001).performClick();
        pressDialogButton(1004); // quit
        assertEquals("ad 1 result 403", results(host));
        await(() -> server.tracked.toString().contains("action=101&play_time=6&"));
    }

    @Test
    public void skipLabelShowsAfterVSkipSecondsAndAtOnceAfterAReplay() throws Exception {
        ScaleActivity host = host();
        VideoWindow window = slot(host);
        play(window);
        SFVideoView video = find(window, SFVideoView.class);
        prepared(window);
        Thread.sleep(300);
        idle();
        assertEquals("", window.getVideoPlayWindow().skipText.getText().toString());
        video.seekTo(6000); // past v_skip = 5 s
        await(() -> window.getVideoPlayWindow().skipText.length() > 0);
        window.getVideoPlayWindow().skipText.performClick();
        idle();
        assertTrue(shadowOf(find(window, VideoWebView.class)).getLastLoadedUrl().endsWith("/android.html"));
        pageLoaded(window);
        await(() -> server.tracked.toString().contains("action=7,5"));

        tap(window, "video://replay");
        video.seekTo(0);
        prepared(window);
        await(() -> window.getVideoPlayWindow().skipText.length() > 0);
        assertTrue(window.getVideoPlayWindow().skipText.length() > 0);
    }

    @Test
    public void pageHandsDataAndSceneToItsScriptAndHttpLinkOpensWeb() throws Exception {
        ScaleActivity host = host();
        VideoWindow window = slot(host);
        play(window);
        playToEnd(window);
        pageLoaded(window);
        VideoWebView page = find(window, VideoWebView.class);
        String data = shadowOf(page).getLastLoadedUrl();
        assertTrue(data, data.startsWith("javascript:Bid_M.setData({") && data.contains("\"ad_block_key\":1"));
        page.setVideoDisplayMode();
        idle();
        assertEquals("javascript:Bid_M.switchScenes(1);", shadowOf(page).getLastLoadedUrl());
        tap(window, "senddata://" + server.base + "/track/senddata");
        tap(window, "market://details?id=" + AdServer.APP_PACKAGE);
        assertEquals("market", shadowOf(host).getNextStartedActivity().getData().getScheme());
        await(() -> server.tracked.toString().contains("/track/senddata")
                && server.tracked.toString().contains("action=6&tp=4"));
        tap(window, server.base + "/landing");
        assertEquals("ad 1 result 204", results(host));
    }

    @Test
    public void deepLinkOpensTheAppWith203() throws Exception {
        ScaleActivity host = host();
        VideoWindow window = slot(host);
        play(window);
        playToEnd(window);
        // The dplink target is URI-encoded and opened decoded, and the result is 203.
        tap(window, "dplink://" + Uri.encode("adapp://offer/1"));
        assertEquals("adapp://offer/1", shadowOf(host).getNextStartedActivity().getDataString());
        assertEquals("ad 1 result 203", results(host));
    }

    @Test
    public void downloadOnWifiInstallsAndThePackageAddedGives201() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ScaleActivity host = host();
        VideoWindow window = slot(host);
        play(window);
        playToEnd(window);
        tap(window, "download://" + server.base + "/app.apk");
        android.app.DownloadManager system = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(system).getRequestCount());
        android.database.Cursor row = system.query(new android.app.DownloadManager.Query());
        row.moveToFirst();
        long id = row.getLong(row.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
        android.app.DownloadManager.Request request = shadowOf(system).getRequest(id);
        // the system downloads the apk
        new File(shadowOf(request).getDestination().getPath()).createNewFile();
        shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(host).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
        await(() -> server.tracked.toString().contains("action=1&"));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + AdServer.APP_PACKAGE)));
        // Idled twice so that work posted from within the receiver also runs.
        idle();
        idle();
        assertEquals("ad 1 result 201", results(host));
        await(() -> server.tracked.toString().contains("action=2&"));
    }

    @Test
    public void downloadClickDependsOnAppApkAndNetwork() throws Exception {
        ScaleActivity host = host();
        VideoWindow window = slot(host);
        play(window);
        playToEnd(window);
        String link = "download://" + server.base + "/app.apk";

        setNetwork(-1);
        tap(window, link);
        assertEquals("当前网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());

        // The apk name is the URL path's String.hashCode plus ".apk".
        File apk = new File(videoRoot(), Uri.parse(server.base + "/app.apk").getPath().hashCode() + ".apk");
        apk.createNewFile();
        tap(window, link);
        assertEquals("file://" + apk.getPath(), shadowOf(host).getNextStartedActivity().getDataString());
        apk.delete();

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        tap(window, link); // mobile network: asks first
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pressDialogButton(4103); // cancel
        tap(window, link);
        pressDialogButton(4104); // download
        android.app.DownloadManager system = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(system).getRequestCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(app.getPackageManager()).installPackage(packageInfo(AdServer.APP_PACKAGE));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AdServer.APP_PACKAGE);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, resolveInfo(AdServer.APP_PACKAGE));
        tap(window, link);
        assertEquals(AdServer.APP_PACKAGE, shadowOf(host).getNextStartedActivity().getComponent().getPackageName());
    }

    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    private static android.content.pm.ResolveInfo resolveInfo(String name) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".MainActivity";
        return info;
    }

    @Test
    public void reportsFailingForNetworkReasonsAreKeptAndSentAgain() throws Exception {
        ScaleActivity host = host();
        VideoWindow window = slot(host);
        play(window);
        playToEnd(window);
        int port = server.port();
        server.stop(); // the network fails
        pageLoaded(window);
        await(() -> ReportStore.getInstance().pendingReports.size() >= 3);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(3, app.getSharedPreferences("nordaza_video_file", Context.MODE_PRIVATE)
                .getStringSet("report", null).size());

        // The new server uses the same port because the kept reports point at it.
        server = new AdServer(port);
        tap(window, "video://close");
        find(slot(host), PlayButton.class).performClick(); // the next request sends them again
        await(() -> server.tracked.size() >= 3);
        String tracked = server.tracked.toString();
        assertTrue(tracked, tracked.contains("/track/action?action=4,5&play_time=0&time="));
        assertTrue(tracked, tracked.contains("&process=1&req_time="));
        assertTrue(tracked.contains("/track/video_exposure?action=4&") && tracked.contains("/track/image_exposure?action=5&"));
    }

    @Test
    public void volumeBroadcastsAndHeadsetUpdateTheSoundButton() throws Exception {
        ScaleActivity host = host();
        VideoWindow window = slot(host);
        play(window);
        prepared(window);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SoundWidget sound = window.getVideoPlayWindow().soundButton;
        Object soundIcon = ((BitmapDrawable) sound.getDrawable()).getBitmap();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        idle();
        assertTrue(sound.pressMuted);
        assertNotSame(soundIcon, ((BitmapDrawable) sound.getDrawable()).getBitmap());
        sound.performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(sound.pressMuted);
        sound.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        idle();
        assertFalse(sound.pressMuted);
        assertSame(soundIcon, ((BitmapDrawable) sound.getDrawable()).getBitmap());
    }

    @Test
    public void errorsReachTheListenerAfterTheErrorDialog() throws Exception {
        ScaleActivity host = host();
        server.noAd = true;
        find(slot(host), PlayButton.class).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        pressDialogButton(101);
        assertEquals("ad 1 result 400", results(host));

        server.noAd = false;
        byte[] video = server.files.remove("/video.zip");
        Dialog noAd = ShadowDialog.getLatestDialog();
        find(slot(host), PlayButton.class).performClick();
        await(() -> ShadowDialog.getLatestDialog() != noAd);
        pressDialogButton(101);
        assertEquals("ad 1 result 400\nad 1 result 401", results(host));
        Object[] downloaded = new Object[1];
        com.nordaza.DownloadManager.getInstance().startDownload((url, done) -> downloaded[0] = done, server.base + "/video.zip", "gone.temp");
        await(() -> downloaded[0] != null);
        // A 404 answer reports false and leaves no file.
        assertEquals(false, downloaded[0]); // a 404 saves nothing

        server.files.put("/video.zip", video);
        VideoWindow window = slot(host);
        play(window);
        shadowOf(find(window, SFVideoView.class)).getOnErrorListener().onError(null, 1, 0);
        idle();
        pressDialogButton(101);
        assertEquals("ad 1 result 400\nad 1 result 401\nad 1 result 402", results(host));
    }

    @Test
    public void downloadedZipsAreReusedAndTheFolderClearedPast200Mb() throws Exception {
        File root = videoRoot();
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "old.bin"), "rw")) {
            big.setLength(201L * 1024 * 1024);
        }
        ScaleActivity host = host();
        play(slot(host));
        assertFalse(new File(root, "old.bin").exists());
        playToEnd(slot(host));
        tap(slot(host), "video://close");
        play(slot(host));
        assertEquals(2, server.bids.size());
        long zips = server.served.stream().filter(p -> p.endsWith(".zip")).count();
        assertEquals(3, zips);
    }
}
