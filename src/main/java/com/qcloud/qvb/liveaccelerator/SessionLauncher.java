package com.qcloud.qvb.liveaccelerator;

import android.content.Intent;

import d3.w0_2;

import java.util.concurrent.atomic.AtomicInteger;

public final class SessionLauncher {

  /**
   * Shared by all callers; starts at zero when the class loads.
   */
  public static final AtomicInteger launchCounter;

  /**
   * Runs the activity-result request through d3.g_2.e with w0_2.c() as its context. The caller's
   * continuation resumes once that finishes.
   */
  public static Object launchSession(
      c.j_2 connectionHandle, f.h_2 callback, Intent intent,
      RequestVpnPermissionContinuation continuation) {
    return d3.g_2.e(w0_2.c(),
        new StartActivityResultSuspend(
            connectionHandle, callback, intent, null),
        continuation);
  }

  public static AtomicInteger getLaunchCounter() {
    return launchCounter;
  }

  static {
    launchCounter = new AtomicInteger(0);
  }
}
