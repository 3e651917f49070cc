/*
 * An image view whose background is a FrameAnimation drawable built from the context; the field
 * keeps it reachable within the package.
 */
package com.nordaza.sdk.video;

import android.content.Context;
import android.widget.ImageView;

import com.nordaza.FrameAnimation;

public class ProgressBarView extends ImageView {
    FrameAnimation progressDrawable = null;

    public ProgressBarView(Context context) {
        super(context);

        progressDrawable = new FrameAnimation(context);
        setBackgroundDrawable(progressDrawable);
    }
}
