/*
 * Looping AnimationDrawable whose frames are bitmaps fetched through BitmapLoader at construction,
 * one per name in FrameNames.IMAGE_FILES, in array order. The addFrame override only delegates to
 * the superclass.
 */
package com.nordaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class FrameAnimation extends AnimationDrawable {

  @Override
  public void addFrame(Drawable frame, int duration) {
    super.addFrame(frame, duration);
  }

  private Context context = null;

  public FrameAnimation(Context context) {
    this.context = context;
    loadFrames();
  }

  private void loadFrames() {
    String[] frames = FrameNames.IMAGE_FILES;
    // Each of the 31 frames lasts 50 ms, giving a loop of 1550 ms.
    for (int i = 0; i < frames.length; i++) {
      String frame = frames[i];
      Bitmap bitmap =
          BitmapLoader.loadFromFilesDir(context, frame);
      addFrame(new BitmapDrawable(bitmap), 50);
    }
    // With one-shot off, the frames repeat until the animation is stopped.
    setOneShot(false);
  }
}
