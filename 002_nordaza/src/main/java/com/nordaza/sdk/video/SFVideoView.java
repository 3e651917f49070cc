/*
 * A VideoView subclass whose window-visibility override only calls the parent, so it behaves as a
 * plain VideoView.
 */
package com.nordaza.sdk.video;

import android.content.Context;
import android.widget.VideoView;

public class SFVideoView extends VideoView {
    public SFVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }
}
