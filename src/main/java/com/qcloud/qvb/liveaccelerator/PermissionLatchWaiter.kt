/*
 * Blocks the calling thread until the permission latch reaches zero.
 */
package com.qcloud.qvb.liveaccelerator

import java.util.concurrent.CountDownLatch

class PermissionLatchWaiter(private val permissionLatch: CountDownLatch) {
    fun waitForPermission() {
        permissionLatch.await()
    }
}
