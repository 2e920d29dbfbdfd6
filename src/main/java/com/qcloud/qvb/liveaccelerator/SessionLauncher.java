/*
 * Runs an activity-for-result request on the main dispatcher from a suspending caller. It also
 * holds one static AtomicInteger counter that starts at zero and is shared by all callers.
 */
package com.qcloud.qvb.liveaccelerator;

import android.content.Intent;

import kotlinx.coroutines.Dispatchers;

import java.util.concurrent.atomic.AtomicInteger;

public final class SessionLauncher {

  public static final AtomicInteger launchCounter;

  /**
   * Runs the activity-result request through withContext with Dispatchers.getMain() as its context. The caller's
   * continuation resumes once that finishes.
   */
  public static Object launchSession(
      androidx.activity.ComponentActivity activity, androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult contract, Intent intent,
      RequestVpnPermissionContinuation continuation) {
    // Returns the suspended marker while the block is still running, or the block's value if it
    // finishes at once.
    return kotlinx.coroutines.BuildersKt.withContext(Dispatchers.getMain(),
        new StartActivityResultSuspend(
            activity, contract, intent),
        continuation);
  }

  public static AtomicInteger getLaunchCounter() {
    return launchCounter;
  }

  static {
    launchCounter = new AtomicInteger(0);
  }
}
