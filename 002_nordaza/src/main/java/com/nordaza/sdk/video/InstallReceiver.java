package com.nordaza.sdk.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordaza.EventDispatcher;

/**
 * One shared receiver that turns a package-added broadcast into dispatcher event 3 carrying the
 * installed package name.
 */
public class InstallReceiver extends BroadcastReceiver {
    /**
     * A single shared instance, so every register call hands the system the same receiver.
     */
    private static boolean registered = false;
    private static InstallReceiver instance = new InstallReceiver();

    /**
     * 注册应用安装广播接收器
     */
    public static void register(Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: URI, so without this data scheme the filter
        // would match nothing.
        intentFilter.addDataScheme("package");
        // The application context keeps the registration alive past the calling Activity.
        context.getApplicationContext().registerReceiver(instance, intentFilter);
        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For a package: URI, the scheme-specific part is the package name itself.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // 安装完成
            EventDispatcher.getInstance().notifyListeners(3, intent.getData().getSchemeSpecificPart());
        }
    }

    public static boolean isRegistered() {
        return registered;
    }
}
