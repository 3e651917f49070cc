package com.nordaza.demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.nordaza.statservice.StatConfig;
import com.nordaza.statservice.StatService;
import com.nordaza.stubs.CollectServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The statistics SDK's start: an example app's Activity calls StatService as an app would, against
 * the collection stub, and the payloads the stub received are printed. Run by the README command.
 */
@RunWith(RobolectricTestRunner.class)
public class StatServiceStart {

    /** The example app's Activity: what an app writes to use the SDK. */
    public static class ExampleActivity extends Activity {
        /**
         * Policy and timeout are set before start so they already apply to the boot record.
         * INSTANT sends each step's records at once.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            StatConfig.setReportPolicy(StatConfig.INSTANT);
            // A one-second timeout means the 1.5 s pause in run() starts a new session on resume.
            StatConfig.setSessionTimeoutMillis(1000);
            StatService.startStatService(this, "example-appkey", "customer-42", "example-channel");
        }

        @Override
        protected void onResume() {
            super.onResume();
            StatService.onResume(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            StatService.onPause(this);
        }

        /** The user opens the details page and plays the intro there. */
        void showDetails() {
            StatService.trackBeginPage(this, "details");
            StatService.trackCustomEvent(this, "video", "play", "intro", 3);
            StatService.trackEndPage(this, "details");
        }
    }

    @Test
    public void run() throws Exception {
        CollectServer collector = new CollectServer();
        // This must be set before the Activity is built, because onCreate uploads the boot record
        // at once.
        StatConfig.sUploadUrl = collector.url();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Each step waits for one more payload: boot, the details page with its event, the new
        // session after resume, and the final pause.
        upload(collector, 1);
        controller.get().showDetails();
        upload(collector, 2);
        controller.pause();
        Thread.sleep(1500); // away for longer than the session timeout
        controller.resume();
        upload(collector, 3);
        controller.pause().stop().destroy();
        upload(collector, 4);
        collector.stop();

        System.out.println("\nThe collection stub received " + collector.payloads.size() + " payloads:");
        for (String payload : collector.payloads) {
            JSONObject json = new JSONObject(payload);
            JSONObject commons = json.getJSONObject("commons");
            // opt is used because a field that is absent prints as null instead of throwing.
            System.out.println("  tid=" + commons.opt("tid") + " uid=" + commons.opt("uid") + " aiid=" + commons.opt("aiid"));
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                System.out.println("    " + data.getJSONObject(i));
            }
        }
    }

    /** Lets the SDK's delayed upload run, then waits for the stub to hold the given count. */
    private static void upload(CollectServer collector, int count) throws InterruptedException {
        // Six seconds of main-looper time fire the delayed upload. Then the stub is polled up to
        // 100 x 100 ms = 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (int i = 0; i < 100 && collector.payloads.size() < count; i++) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
