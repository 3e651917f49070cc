/*
 * A plain ImageView subclass that adds nothing beyond its constructor.
 */
package com.nordaza.sdk.video;

import android.content.Context;
import android.widget.ImageView;

public class VideoShot extends ImageView {
    public VideoShot(Context context) {
        super(context);
    }
}
