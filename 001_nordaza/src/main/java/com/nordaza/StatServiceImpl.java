/*
 * Starts stat collection for a context. The first start in the process loads saved data and
 * records a boot page event (type 4); a later start records a session event (type 3) only when the
 * previous session has expired.
 */
package com.nordaza;

import android.content.Context;

public final class StatServiceImpl {
    public static void start(Context context) {
        if (context == null) {
            StatContext.logError("context is null");
        } else if (StatContext.claimProcessStart()) {
            StatContext.logDebug("new boot");
            StatUploader.getInstance();
            SessionState.getInstance();
            SessionState.initialize(context);
            SessionState.getInstance().recordViewPageStart(context, "boot", 4);
        } else if (StatContext.endSessionIfExpired()) {
            StatContext.logDebug("new session");
            StatUploader.getInstance();
            SessionState.getInstance().recordViewPageStart(context, "session", 3);
        }
    }
}
