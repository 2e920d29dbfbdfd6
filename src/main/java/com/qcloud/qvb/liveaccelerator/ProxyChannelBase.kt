package com.qcloud.qvb.liveaccelerator

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Selector
import java.nio.channels.SocketChannel

/**
 * A raw pass-through tunnel: bytes go to the brother as they are, and the hooks see them on the way.
 */
abstract class ProxyChannelBase : Tunnel {
    private var received = 0L

    constructor(serverAddress: InetSocketAddress, selector: Selector) : super(serverAddress, selector)
    constructor(innerChannel: SocketChannel, selector: Selector) : super(innerChannel, selector)

    protected abstract fun onBufferReceived(buffer: ByteBuffer)

    protected abstract fun onConnected()

    protected abstract fun onInbound(buffer: ByteBuffer)

    protected abstract fun onOutbound(buffer: ByteBuffer)

    /**
     * The subclass hook runs before either side starts receiving.
     */
    final override fun onConnected(buffer: ByteBuffer) {
        onConnected()
        onTunnelEstablished()
    }

    /**
     * Always started, so every read goes straight to the brother.
     */
    final override fun isStarted(): Boolean = true

    final override fun onReceived(buffer: ByteBuffer) {
        // onInbound runs before the count, so bytes it consumes by moving the position are not
        // counted in received.
        onInbound(buffer)
        received += buffer.remaining()
        onBufferReceived(buffer)
    }

    final override fun onWritten(buffer: ByteBuffer) {
        onOutbound(buffer)
    }

    /** Logs how much this channel has received so far. */
    protected fun afterReceive() {
        TunnelLog.verbose("tcp-proxy", "$this received $received bytes")
    }
}
