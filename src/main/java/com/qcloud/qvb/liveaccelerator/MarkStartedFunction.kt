package com.qcloud.qvb.liveaccelerator

/** Bound reference to LifecycleHost.markStarted. */
class MarkStartedFunction(private val host: LifecycleHost) : () -> Unit {
    /**
     * Each invocation calls markStarted on the same host again.
     */
    override fun invoke() {
        host.markStarted()
    }
}
