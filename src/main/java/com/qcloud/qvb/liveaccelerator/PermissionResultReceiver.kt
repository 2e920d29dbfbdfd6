/*
 * Receives the permission result broadcast and stores it in the shared boolean before counting
 * down the latch, so a thread woken by the latch reads the final value.
 */
package com.qcloud.qvb.liveaccelerator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class PermissionResultReceiver(private val granted: Ref.BooleanRef, private val permissionLatch: CountDownLatch) : BroadcastReceiver() {
    override fun onReceive(context: Context, data: Intent) {
        // A missing extra counts as false.
        granted.element = data.getBooleanExtra("permission_result_key", false);
        permissionLatch.countDown();
    }    
}
