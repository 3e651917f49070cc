/*
 * An image view that fits its picture inside its bounds without cropping; visibility changes pass
 * straight to the base view.
 */
package com.nordaza.sdk.widget;

import android.content.Context;
import android.widget.ImageView;

public class BiddingXImageView extends ImageView
{

    public BiddingXImageView(final Context context)
    {
        super(context);
        this.setScaleType(ScaleType.CENTER_INSIDE);
    }
    
    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
    }
}
