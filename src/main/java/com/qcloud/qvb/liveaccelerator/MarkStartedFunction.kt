package com.qcloud.qvb.liveaccelerator

/** Bound reference to LifecycleHost.start. */
class MarkStartedFunction(private val host: LifecycleHost) : () -> Unit {
    /**
     * Each invocation calls start on the same host again.
     */
    override fun invoke() {
        LifecycleHost.start(host)
    }
}
