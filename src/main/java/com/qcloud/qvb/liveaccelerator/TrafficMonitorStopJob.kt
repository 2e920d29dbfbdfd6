package com.qcloud.qvb.liveaccelerator

/** Second coroutine launched by TunService.startTrafficMonitor. */
class TrafficMonitorStopJob(private val service: TunService) {

    /**
     * Suspends for as long as reportLoop runs on the service.
     */
    suspend fun run() {
        service.reportLoop()
    }
}
