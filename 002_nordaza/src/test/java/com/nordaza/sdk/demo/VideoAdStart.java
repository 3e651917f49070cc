package com.nordaza.sdk.demo;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.nordaza.sdk.api.MobileAdSDK;
import com.nordaza.sdk.video.PlayButton;
import com.nordaza.sdk.video.VideoActivity;
import com.nordaza.sdk.video.VideoWebView;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The video ad SDK's start: the host app (ScaleActivity) shows a split-screen ad for slot 1,
 * played to its end and its page closed, then a full-screen ad, against the ad server stand-in.
 * It does the host's part only (VideoAdTestBase: permissions, storage, loopers, the media
 * player's and the page's callbacks). Run by the README command.
 */
public class VideoAdStart extends VideoAdTestBase {

    @Test
    public void run() throws Exception {
        // 13 is the same type that setUpHost writes into Config.defaultType.
        MobileAdSDK.initSDKWithPublishedID("publisher-1", "app-1", 13);
        ScaleActivity host = host();
        ViewGroup slot = slot(host);
        System.out.println("\n== split-screen ad, slot 1: cover and play button in the container");
        System.out.println("video path: " + play(slot));
        showPage(slot);
        // Read the slot again: the check below holds only if closing put a new window in place of
        // the old one, with its play button showing.
        ViewGroup fresh = slot(host);
        System.out.println("ScaleActivity shows: " + host.results.getText().toString().trim());
        System.out.println("fresh cover back in the slot: " + (fresh != slot
                && find(fresh, PlayButton.class).getVisibility() == View.VISIBLE));

        System.out.println("\n== full-screen ad (showFullVideo)");
        Recorder listener = new Recorder();
        MobileAdSDK.showFullVideo(host, listener);
        // Call this straight after showFullVideo, because it consumes the intent the SDK asked the
        // system to start.
        VideoActivity full = startedVideoActivity(host);
        // The full-screen ad has no cover to press, so this waits for the video at once.
        System.out.println("video path: " + awaitVideo(decor(full)));
        showPage(decor(full));
        System.out.println("listener: " + listener + ", VideoActivity finishing: " + full.isFinishing());

        // get(0) throws if the SDK sent no bid request.
        System.out.println("\n== the stub saw " + server.bids.size() + " bid requests; the first:\n" + server.bids.get(0));
        System.out.println("\n== files under the video root (the unpacked folders go when an ad closes)");
        // Files.walk holds directory handles open until its stream is closed.
        try (Stream<Path> files = Files.walk(videoRoot().toPath())) {
            files.forEach(p -> System.out.println("  " + p));
        }
        System.out.println("\n== tracking GETs the stub received");
        server.tracked.forEach(u -> System.out.println("  " + u));
    }

    /**
     * The order matters: pageLoaded reports the URL that playToEnd made the web view load, and the
     * close link only works on a loaded page.
     */
    private static void showPage(ViewGroup root) {
        System.out.println("page url: " + playToEnd(root));
        pageLoaded(root);
        // Read again after onPageFinished, this shows whatever the SDK loaded into the page last,
        // which can differ from the page URL.
        System.out.println("handed to the page: " + shadowOf(find(root, VideoWebView.class)).getLastLoadedUrl());
        tap(root, "video://close");
    }
}
