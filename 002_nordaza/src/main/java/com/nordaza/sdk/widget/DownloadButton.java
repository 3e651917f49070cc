/*
 * An image view showing the bitmap that BitmapLoader returns for download.png, scaled to fill and
 * crop, and sized to its content.
 */
package com.nordaza.sdk.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordaza.BitmapLoader;

public class DownloadButton extends ImageView
{
    public DownloadButton(Context context)
    {
        super(context);
        this.setImageBitmap(BitmapLoader.loadFromFilesDir(context, "download.png"));
        this.setScaleType(ScaleType.CENTER_CROP);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This lets the view resize its bounds to match the bitmap's aspect ratio.
        this.setAdjustViewBounds(true);
    }
}
