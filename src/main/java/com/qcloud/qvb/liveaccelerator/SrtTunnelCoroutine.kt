/*
 * Looks up an SRT endpoint for an RTMP destination and pairs the given client tunnel with a new
 * SRTTunnel to it. If the lookup returns an empty string, it connects the client straight to the
 * destination instead. TcpProxy starts run from IO coroutines.
 */
package com.qcloud.qvb.liveaccelerator

import java.net.InetSocketAddress

class SrtTunnelCoroutine (
    private val destAddress: InetSocketAddress,
    private val tcpProxy: TcpProxy,
    private val tunnel: Tunnel,
) {
    fun run() {
        val url = "rtmp://${destAddress.hostString}"
        val srtUrl = queryScheduleIp(url)
        if(srtUrl.isEmpty()){
            // direct to bro
            TunnelLog.warn("tcp-proxy", "tcdns schedule ${destAddress.hostString} failure")
            tcpProxy.connectRaw(tunnel, destAddress)
        }else{
            TunnelLog.info("tcp-proxy", "recv rtmp, SRTTunnel create")
            // create srt tunnel
            val srtTunnel = SRTTunnel(destAddress, tcpProxy.selector)
            srtTunnel.protect(tcpProxy.vpn)
            srtTunnel.remoteUrl = srtUrl
            // The two tunnels are paired in both directions before connect is called.
            srtTunnel.setBrother(tunnel)
            tunnel.setBrother(srtTunnel);
            srtTunnel.connect(
                destAddress
            )
            // Traffic is reported under the destination's IPv4 address, parsed from its host
            // string.
            srtTunnel.setTrafficCallback { outFlow: Long, inFlow: Long ->
                val ip = IpPacketBuffer.parseIpv4(destAddress.hostString)
                tcpProxy.trafficListener?.onTraffic(ip, outFlow, inFlow)
            }
            TunnelLog.debug("tcp-proxy", "set $tunnel brother tunnel $srtTunnel")
        }
    }
}
