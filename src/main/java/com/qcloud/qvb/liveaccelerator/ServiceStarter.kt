/*
 * Starts a service from the given context with the given intent.
 */
package com.qcloud.qvb.liveaccelerator

import android.content.Context
import android.content.Intent

object ServiceStarter {
    fun start(context: Context, intent: Intent) {
        context.startService(intent)
    }
}
