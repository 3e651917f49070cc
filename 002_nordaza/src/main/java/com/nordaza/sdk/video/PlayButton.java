/*
 * An image view that shows the play.png bitmap loaded through BitmapLoader.loadFromFilesDir.
 */
package com.nordaza.sdk.video;

import android.content.Context;
import android.widget.ImageView;

import com.nordaza.BitmapLoader;

public class PlayButton extends ImageView {
    public PlayButton(Context context) {
        super(context);

        setImageBitmap(BitmapLoader.loadFromFilesDir(context,
                "play.png"));
    }
}
