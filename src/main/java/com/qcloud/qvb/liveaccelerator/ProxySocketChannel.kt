/*
 * A ProxyChannelBase over a socket channel, built either from a server address or from an existing
 * SocketChannel, each with the selector that drives it; every received buffer leads to
 * afterReceive.
 */
package com.qcloud.qvb.liveaccelerator

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Selector
import java.nio.channels.SocketChannel

class ProxySocketChannel: ProxyChannelBase {
    constructor(serverAddress: InetSocketAddress, selector: Selector): super(serverAddress, selector)
    constructor(innerChannel: SocketChannel, selector: Selector): super(innerChannel, selector)

    override fun onBufferReceived(buffer: ByteBuffer) {
        afterReceive()

    }

    override fun onConnected() {

    }
    override fun onInbound(buffer: ByteBuffer) {


    }

    override fun onOutbound(buffer: ByteBuffer) {

    }


}
