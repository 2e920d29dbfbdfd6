/*
 * Asks queryScheduleIp for a schedule URL for host. If none comes back, the session is handed to
 * owner.rawProxy. Otherwise an SRTProxy for host and port is protected against owner.tun, switched
 * to UDP and connected, with that URL as its remote.
 */
package com.qcloud.qvb.liveaccelerator

import java.net.InetSocketAddress

class SrtProxyCoroutine(private val host: String, private val owner: UDPProxy, private val config: UDPProxy.NatSession, private val port: Int) {
    suspend fun invokeSuspend() {
        val streamScheduleUrl = queryScheduleIp("rtmp://$host")
        if (streamScheduleUrl.isEmpty()) {
            TunnelLog.warn("tcp-proxy", "tcdns schedule $host failure")
            owner.rawProxy(config)
            return
        }
        TunnelLog.info("udp-proxy", "recv udp stream, start tmio proxy")
        val srtAddress = InetSocketAddress(host, port)
        val selector = owner.selector
        val proxy = SRTProxy(srtAddress, selector, owner, config)
        proxy.protect(owner.tun)
        proxy.remoteUrl = streamScheduleUrl
        proxy.useUdpProtocol()
        proxy.connect(srtAddress)
    }
}
