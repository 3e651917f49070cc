/*
 * Turns headset plug changes and the system volume-changed broadcast into numbered events sent to
 * the listeners of the EventDispatcher singleton. One shared instance is registered on the
 * application context, and register records this in a static flag that isRegistered reports.
 */
package com.nordaza.sdk.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordaza.EventDispatcher;

public class AudioReceiver extends BroadcastReceiver {
    private static boolean registered = false;
    /**
     * There is one shared instance, so every register call hands the same receiver object to the
     * application context.
     */
    private static AudioReceiver instance = new AudioReceiver();

    /**
     * 注册耳机插拔及音量调节广播接收器
     */
    public static void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(
                "android.media.VOLUME_CHANGED_ACTION");
        // Registering on the application context ties the receiver to the process rather than to
        // the component passed in.
        context.getApplicationContext().registerReceiver(instance, intentFilter);
        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())){
            // A missing state extra reads as -1, which matches neither branch, so no event is
            // sent.
            int state = intent.getIntExtra("state", -1);
            if (state == 0) {
                // 耳机拔出
                EventDispatcher.getInstance().notifyListeners(5, null);
            }
            else if (state == 1) {
                // 耳机插入
                EventDispatcher.getInstance().notifyListeners(13, null);
            }
        }

        if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
            // 音量变化
            EventDispatcher.getInstance().notifyListeners(4, null);
        }
    }

    public static boolean isRegistered() {
        return registered;
    }
}
