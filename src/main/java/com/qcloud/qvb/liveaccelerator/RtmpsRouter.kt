/*
 * Decides where a port-443 tunnel goes once SslTunnel has checked its first packet. RTMPS goes to
 * TcpProxy.srtProxy when AcceleratorConfig is enabled. Everything else, including RTMPS with
 * acceleration off, goes to connectRaw.
 */
package com.qcloud.qvb.liveaccelerator

import java.net.InetSocketAddress

class RtmpsRouter(private val tcpProxy:TcpProxy, private val address: InetSocketAddress): SslTunnel.CheckCallback {

    // 首包检查完成后，rtmps 走 SRT，否则直连
    override fun onCheckDone(tunnel: SslTunnel, isRtmps: Boolean) {
        if(isRtmps && AcceleratorConfig.enabled){
            TunnelLog.debug("tcp-proxy", "checkIfRtmps accept 443 which is rtmps, ${tunnel} route to srt")
            // create srt tunnel
            tcpProxy.srtProxy(tunnel, address)
        }else{
            TunnelLog.debug("tcp-proxy", "checkIfRtmps accept 443 which is normal tls, ${tunnel} route to raw")
            // direct to bro
            tcpProxy.connectRaw(tunnel, address)
        }
    }

}
