/*
 * Binds one UDP NAT session to a tmio SRT tunnel. When tmio reports its local listening port,
 * onStart registers the tunnel by that port, opens a non-blocking datagram channel, flushes the
 * session's pending datagrams to that port and registers the channel with the shared selector for
 * reads. On a tmio error the session either falls back to raw proxying, if it never got a channel,
 * or is dropped; the tunnel is then torn down. release also drops the session, and start
 * reconnects to the saved server address.
 */
package com.qcloud.qvb.liveaccelerator

import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class SRTProxy(
    serverAddress: InetSocketAddress,
    selector: Selector,
    proxy: UDPProxy,
    session: UDPProxy.NatSession
) : SRTTunnel(serverAddress, selector) {
    private var session: UDPProxy.NatSession = session
    private var udpProxy: UDPProxy = proxy
    /**
     * Saved so start() can reconnect to the same server.
     */
    private val srtAddress = serverAddress

    /** Where the session's datagrams go: tmio's local UDP listener. */
    var localAddress: InetSocketAddress? = null
        private set

    /** The UDP form of connecting: no channel connects, the session sends to [address]. */
    fun connectUdp(address: InetSocketAddress) {
        destAddress = address
        localAddress = address
    }

    /** Starts tmio again toward the same destination. */
    fun start() {
        // Also run by the retry job in onStart when channel setup fails.
        proxy?.release()
        connect(srtAddress)
    }

    override fun onError(code: Int, subcode: Int, info: String?) {
        AcceleratorLog.error(
            "SRTTunnel",
            "tmio onError $code $subcode $info"
        );
        super.onError(code, subcode, info);
        // No channel means setup never finished, so the session's traffic is handed to raw
        // proxying; otherwise its channel is closed and it is removed.
        if (session.channel == null) {
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                udpProxy.rawProxy(session)
            }
        } else {
            dropSession()
        }
        // The retry job is cancelled too, so a pending start() does not reopen the tunnel being
        // torn down.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            connectJob?.cancel()
            retryJob?.cancel()
            proxy?.stop()
            proxy?.release()
            AcceleratorConfig.listeners.remove(this@SRTProxy)
        }
    }

    /** Taken down through disable: the session is dropped, so the stream's next datagram starts a new one. */
    override fun release() {
        super.release()
        dropSession()
    }

    private fun dropSession() {
        // The map is keyed by port, so the entry is found by comparing each value with this
        // session.
        val it = udpProxy.sessions.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next();
            val port = entry.key;
            if (entry.value == session) {
                session.channel?.close()
                udpProxy.sessions.remove(port)
            }
        }
    }

    override fun onStart(url: String?, port: Int) {
        AcceleratorLog.info("SRTTunnel", "tmio srt tunnel start on: $port")
        if (port <= 0) return
        localPort = port
        TmioProxy.tunnels.put(localPort, WeakReference(this))
        connectUdp(InetSocketAddress("127.0.0.1", port))
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                udpProxy.mutex.withLock {
                    val channel = DatagramChannel.open()
                    channel.configureBlocking(false)
                    // Port 0 lets the system pick a free local port.
                    channel.socket().bind(InetSocketAddress(0))
                    vpnService.protect(channel.socket())
                    session.remoteIp = IpPacketBuffer.parseIpv4("127.0.0.1")
                    // Ports above 32767 wrap negative as a Short, e.g. 40000 becomes -25536.
                    session.remotePort = port.toShort()
                    AcceleratorLog.debug("udp-proxy", "tmio channel is ready, session:$session send buffers len: ${session.pendingBuffers.size}")
                    for (buffer in session.pendingBuffers) {
                        buffer.flip()
                        AcceleratorLog.debug("udp-proxy", "tmio buffer remain: ${buffer.remaining()}")
                        channel.send(buffer, localAddress)
                    }
                    session.pendingBuffers.clear()
                    session.channel = channel
                }
                // wakeup comes first because register can block while another thread sits in
                // select on this selector.
                synchronized(udpProxy.lock) {
                    selector.wakeup()
                    session.channel!!.register(
                        selector,
                        SelectionKey.OP_READ,
                        session
                    )
                }
            } catch (ignore: Exception) {
                AcceleratorLog.error("SRTTunnel", "tmio listen socket error")
                retryJob = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    start()
                }
            }
        }
    }
}
