package com.nordaza.sdk.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordaza.CommonUtils;
import com.nordaza.ScaleVideoAdListener;
import com.nordaza.sdk.api.MobileAdSDK;
import com.nordaza.sdk.api.VideoAd;

/**
 * The host app's Activity: a split-screen ad for slot 1 in a RelativeLayout, and below it each
 * result code the ad reports.
 */
public class ScaleActivity extends Activity {
    VideoAd videoAd = null;
    RelativeLayout container = null;
    TextView results = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new RelativeLayout(this);
        // Full width and 240 dp high. The ad's window is added into this container.
        root.addView(container, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(this, 240)));
        results = new TextView(this);
        root.addView(results);
        setContentView(root);

        // Slot 1 is the value sent as ad_block_key in the bid request.
        videoAd = MobileAdSDK.createVideoAd(1);
        videoAd.addVideoAd(this, container, new ScaleVideoAdListener(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad is told about the host's pause and resume. A video that gets ready while paused
        // waits for onResume.
        videoAd.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoAd.onResume();
    }

    /**
     * Each result adds one line. The tests read the trimmed text, for example "ad 1 result 206".
     */
    public static void notifyAdResult(ScaleActivity activity, int code) {
        activity.results.append("result " + code + "\n");
    }

    public static void notifyAdResultWithCode(ScaleActivity activity, int id, int code) {
        activity.results.append("ad " + id + " result " + code + "\n");
    }
}
