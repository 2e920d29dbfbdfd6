package com.qcloud.qvb.liveaccelerator

/** Told of the bytes that go up to and come down from a remote IPv4 address. */
interface TrafficListener {
    /**
     * [ip] is an IPv4 address packed into an Int; [up] and [down] are byte counts for one report,
     * not running totals.
     */
    fun onTraffic(ip: Int, up: Long, down: Long)
}
