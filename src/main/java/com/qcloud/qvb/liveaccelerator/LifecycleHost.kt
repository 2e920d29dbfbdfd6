package com.qcloud.qvb.liveaccelerator

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Owns a registry that is driven by hand through CREATED, RESUMED and DESTROYED around one
 * launcher call.
 */
class LifecycleHost : LifecycleOwner {
    val lifecycleRegistry = LifecycleRegistry(this)

    init {
        lifecycleRegistry.currentState = Lifecycle.State.INITIALIZED
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /**
     * Moves the lifecycle to CREATED and runs [launcher] with this owner and a
     * callback that marks it started. Whether the launcher returns or throws, the
     * lifecycle is then moved to DESTROYED.
     */
    suspend fun <T> launchWithLifecycle(launcher: RegisterResultLauncher): T {
        val result = try {
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
            // The launcher gets this owner plus a callback that moves the lifecycle to RESUMED;
            // until that callback runs the state stays CREATED.
            launcher(this, MarkStartedFunction(this)) as T
        } finally {
            // NonCancellable lets the move to DESTROYED finish even when the calling coroutine was
            // cancelled, so observers are always released.
            withContext(NonCancellable) { destroy(this@LifecycleHost) }
        }
        return result
    }

    companion object {
        /**
         * Move the lifecycle to STARTED then RESUMED.
         */
        fun start(host: LifecycleHost) {
            // Setting STARTED first keeps the registry stepping through each state in order before
            // reaching RESUMED.
            host.lifecycleRegistry.currentState = Lifecycle.State.STARTED
            host.lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }

        /**
         * Tear down: move the lifecycle to DESTROYED.
         */
        @JvmStatic
        fun destroy(host: LifecycleHost) {
            host.lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
