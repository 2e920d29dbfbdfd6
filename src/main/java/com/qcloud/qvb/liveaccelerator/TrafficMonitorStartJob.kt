package com.qcloud.qvb.liveaccelerator

/** First coroutine launched by TunService.startTrafficMonitor. */
class TrafficMonitorStartJob(private val service: TunService) {

    /**
     * Suspends for as long as logTrafficLoop runs on the service.
     */
    suspend fun run() {
        service.logTrafficLoop()
    }
}
