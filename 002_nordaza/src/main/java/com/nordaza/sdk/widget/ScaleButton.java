/*
 * An image view showing the bitmap BitmapLoader returns for scale.png, fitted inside its bounds
 * without cropping.
 */
package com.nordaza.sdk.widget;

import android.content.Context;
import android.widget.ImageView;

import com.nordaza.BitmapLoader;

public class ScaleButton extends ImageView {
    public ScaleButton(final Context context) {
        super(context);
        this.setImageBitmap(BitmapLoader.loadFromFilesDir(context, "scale.png"));
        this.setScaleType(ScaleType.CENTER_INSIDE);
    }
}
