/*
 * Screen dimensions reduced to a shorter and a longer side, whatever the orientation. create reads
 * two DisplayMetrics, one from resources and one from the default display, and returns null if
 * anything throws. The constructor reads densityDpi by reflection. When it equals the default 160
 * dpi, the sides come from the display metrics multiplied by density; otherwise the resource
 * metrics' pixel sizes are used as they are. A final swap leaves minSide no larger than maxSide.
 */
package com.nordaza;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Field;

public final class ScreenSize {

  private int screenWidth;

  private int screenHeight;

  private int densityDpi = DisplayMetrics.DENSITY_DEFAULT;

  /**
   * 小边
   */
  int minSide;

  /**
   * 大边
   */
  int maxSide;

  private ScreenSize(DisplayMetrics metrics, DisplayMetrics metrics2) {
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    float density = metrics.density;
    int densityDpi = 160;
    try {
      // If reflection throws, this.densityDpi keeps DENSITY_DEFAULT and the density-scaled branch
      // below is taken.
      Field field = metrics.getClass().getField("densityDpi");
      if (field != null) {
        densityDpi = field.getInt(metrics);
      }
      this.densityDpi = densityDpi;
    } catch (Throwable t) {
    }

    try {
      Field field = metrics2.getClass().getField("densityDpi");
      if (field != null) {
        field.getInt(metrics2);
      }
    } catch (Throwable t) {
    }

    // if density is default
    if (this.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
      // use logic pixel
      this.minSide = Math.round(metrics2.widthPixels * metrics2.density);
      // Both sides are scaled and rounded: display metrics of 480 by 800 at density 1.5 give 720
      // and 1200.
      this.maxSide = Math.round(metrics2.heightPixels * metrics2.density);
    } else {
      this.minSide = screenWidth;
      this.maxSide = screenHeight;
    }

    // A landscape 1280 by 720 reading ends as minSide 720 and maxSide 1280.
    if (this.minSide > maxSide) {
      int tmpSide = this.minSide;
      minSide = maxSide;
      maxSide = tmpSide;
    }
  }

  static ScreenSize create(Context context) {
    try {
      DisplayMetrics metrics2 = new DisplayMetrics();
      WindowManager windowManager =
          (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      windowManager.getDefaultDisplay().getMetrics(metrics2);

      final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      ScreenSize res = new ScreenSize(metrics, metrics2);
      return res;
    } catch (Throwable t) {
      return null;
    }
  }
}
