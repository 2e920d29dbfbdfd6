/*
 * Sets a window's display cutout mode on the given layout parameters.
 */
package com.qcloud.qvb.liveaccelerator;

import android.view.WindowManager;

public abstract class CutoutModeHelper {

  public static void setCutoutMode(WindowManager.LayoutParams layout, int mode) {
    layout.layoutInDisplayCutoutMode = mode;
  }
}
