package com.qcloud.qvb.liveaccelerator

import android.net.VpnService
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel

/**
 * One side of a relayed TCP connection on a selector: what this tunnel reads is written to its
 * brother, once [isStarted] says so. A tunnel is either an accepted channel or one it connects.
 */
abstract class Tunnel {
    var channel: SocketChannel
    val selector: Selector
    var destAddress: InetSocketAddress? = null
    lateinit var vpnService: VpnService
    private var brother: Tunnel? = null
    private var pendingWrite: ByteBuffer? = null
    private var trafficCallback: ((Long, Long) -> Unit)? = null
    /**
     * One 32 KiB buffer per tunnel, reused on every read; whatever the brother cannot write is
     * copied out of it.
     */
    private val readBuffer = ByteBuffer.allocate(32 * 1024)
    private var disposed = false

    constructor(serverAddress: InetSocketAddress, selector: Selector) {
        this.channel = SocketChannel.open()
        this.channel.configureBlocking(false)
        this.selector = selector
        this.destAddress = serverAddress
    }

    constructor(innerChannel: SocketChannel, selector: Selector) {
        innerChannel.configureBlocking(false)
        this.channel = innerChannel
        this.selector = selector
    }

    /** Called once the outbound connection is up. */
    protected abstract fun onConnected(buffer: ByteBuffer)

    /** Whether what this tunnel reads may go on to the brother. */
    protected abstract fun isStarted(): Boolean

    /** Sees what this tunnel has just read, before it goes to the brother. */
    protected abstract fun onReceived(buffer: ByteBuffer)

    /** Sees what is handed to this tunnel to write to its channel. */
    protected abstract fun onWritten(buffer: ByteBuffer)

    /** Frees what the subclass holds; called once when the tunnel is disposed. */
    protected open fun release() {}

    /** Keeps [vpn]; the channel is protected when it connects out, so an accepted one never is. */
    fun protect(vpn: VpnService) {
        // Only stores [vpn]; the protect call itself happens in connect().
        vpnService = vpn
    }

    fun setBrother(tunnel: Tunnel) {
        brother = tunnel
    }

    fun brotherTunnel(): Tunnel? = brother

    fun setTrafficCallback(callback: (Long, Long) -> Unit) {
        trafficCallback = callback
    }

    open fun connect(address: InetSocketAddress) {
        destAddress = address
        // A protected socket goes to the underlying network rather than back into the VPN, so this
        // must precede connect.
        vpnService.protect(channel.socket())
        // true means the connection completed at once, with no OP_CONNECT needed.
        if (channel.connect(address)) {
            onConnectable()
        } else {
            register(SelectionKey.OP_CONNECT)
        }
    }

    /**
     * Registers this channel from any thread: the selector is woken under [lock], and the
     * selector loop takes the lock after each select, so it sees the key before it blocks again.
     */
    protected fun register(ops: Int) {
        synchronized(lock) {
            // register can block while the selector is inside select, so it is woken first.
            selector.wakeup()
            // Registering again replaces the interest set and attachment, so OP_WRITE here stops
            // OP_READ until the write drains.
            channel.register(selector, ops, this)
        }
    }

    open fun beginReceive() {
        // A disposed channel is closed, and registering it would throw.
        if (!disposed) register(SelectionKey.OP_READ)
    }

    fun onTunnelEstablished() {
        beginReceive()
        brother?.beginReceive()
    }

    fun onConnectable() {
        try {
            // false means the connection is still pending.
            if (channel.finishConnect()) {
                onConnected(ByteBuffer.allocate(0))
            }
        } catch (e: IOException) {
            TunnelLog.warn("tcp-proxy", "$this connect to $destAddress failed: $e")
            dispose()
        }
    }

    fun onReadable(key: SelectionKey) {
        readBuffer.clear()
        val count = try {
            channel.read(readBuffer)
        } catch (e: IOException) {
            -1
        }
        if (count < 0) {
            dispose()
            return
        }
        readBuffer.flip()
        // Counted as down traffic even when it is not passed on.
        trafficCallback?.invoke(0, count.toLong())
        onReceived(readBuffer)
        val bro = brother
        // Bytes read before started, or with no brother, only reach onReceived.
        if (isStarted() && bro != null && readBuffer.hasRemaining()) {
            // The brother keeps what it could not write; reading pauses until it has drained.
            if (!bro.writeBuffer(readBuffer, true)) {
                // This side stops reading; the brother's onWritable turns reading back on once its
                // pending data is written.
                key.interestOps(0)
            }
        }
    }

    /**
     * Writes as much as the channel takes. What is left is kept and written when the channel is
     * writable again if [keepRemainder]; returns whether everything was written.
     */
    fun writeBuffer(buffer: ByteBuffer, keepRemainder: Boolean): Boolean {
        onWritten(buffer)
        var written = 0L
        while (buffer.hasRemaining()) {
            val count = channel.write(buffer)
            // Zero means the socket's send buffer is full.
            if (count == 0) break
            written += count
        }
        if (written > 0) {
            trafficCallback?.invoke(written, 0)
        }
        if (buffer.hasRemaining()) {
            if (keepRemainder) {
                // Copied because the source is the reader's buffer, which the next read
                // overwrites. Example: 32768 bytes read and 20000 written leave 12768 in
                // pendingWrite.
                pendingWrite = ByteBuffer.allocate(buffer.remaining()).put(buffer).flip() as ByteBuffer
                register(SelectionKey.OP_WRITE)
            }
            return false
        }
        return true
    }

    fun onWritable(key: SelectionKey) {
        val pending = pendingWrite ?: return
        // No second copy: pending keeps its advanced position and is retried on the next writable
        // event.
        if (writeBuffer(pending, false)) {
            pendingWrite = null
            // Drained, so writing stops and reading resumes on both sides.
            key.interestOps(0)
            beginReceive()
            brother?.beginReceive()
        }
    }

    /** Takes this tunnel down, and its brother too when [withBrother]. */
    fun disable(withBrother: Boolean) {
        dispose(withBrother)
    }

    fun dispose() {
        dispose(true)
    }

    private fun dispose(withBrother: Boolean) {
        // Dispose runs at most once; later calls return here.
        if (disposed) return
        disposed = true
        try {
            channel.close()
        } catch (e: IOException) {
            TunnelLog.warn("tcp-proxy", "$this close $e")
        }
        if (withBrother) {
            // false, so the brother does not turn back and dispose this tunnel.
            brother?.dispose(false)
        }
        release()
    }

    companion object {
        /**
         * One lock shared by every tunnel and selector.
         */
        val lock = Any()
    }
}
