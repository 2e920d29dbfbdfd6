/*
 * Keeps process-wide accelerator settings as mutable fields of one singleton. It also acts as a
 * coroutine scope whose context is that of an IO-dispatched scope, so coroutines launched on it
 * run on the IO pool.
 */
package com.qcloud.qvb.liveaccelerator

import android.content.Context
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

object AcceleratorConfig : CoroutineScope {
    val scope: CoroutineScope = CoroutineScope(kotlinx.coroutines.Dispatchers.IO)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    var appContext: Context? = null
    var appId = ""
    var userId = ""
    var appName = ""
    var appIcon = ""
    var mode = LiveAccelerator.Mode.DEFAULT
    var account = ""
    var pingStat = ""
    var enabled = true
    /**
     * Backed by a ConcurrentHashMap, so Tunnel entries can be added, removed and iterated from
     * different threads without outside locking.
     */
    val listeners: MutableSet<Tunnel> =
        Collections.newSetFromMap(ConcurrentHashMap<Tunnel, Boolean>())

    var pushDomain = ""
    var pushKey = ""

    fun setPlaceholder(appIds: String) {
        // Accepts a value without storing it
    }
    fun clearPingStat() {
        pingStat = ""
    }
}
