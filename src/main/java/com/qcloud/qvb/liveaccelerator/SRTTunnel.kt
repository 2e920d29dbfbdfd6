/*
 * Runs a tunnel whose traffic goes through a TmioProxy SRT client rather than straight to the
 * server. connect() signs and builds the SRT remote, binds the proxy to the Wi-Fi and/or cellular
 * local address, starts a once-a-second stats loop and then starts the proxy. The proxy answers
 * through the TmioProxyListener callbacks: onStart reports the local port, where the tunnel
 * registers itself in TmioProxy.tunnels and opens a non-blocking loopback channel, and onConnected
 * marks it established. onNotify and onError keep wifiLink and cellLink in step with the proxy's
 * links, and release() stops both jobs and the proxy.
 */
package com.qcloud.qvb.liveaccelerator

import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicReference

open class SRTTunnel(serverAddress: InetSocketAddress, selector: Selector)
    : Tunnel(serverAddress, selector), TmioProxy.TmioProxyListener {
    /**
     * Created by connect(); the proxy!! calls elsewhere throw if they run before connect().
     */
    var proxy: TmioProxy?=null
        private set
    private var protocol = "tcp"
    /**
     * Set only when onStart fails to register or connect; release() cancels it.
     */
    var retryJob: Job?=null
    var connectJob: Job?=null
        private set
    /**
     * Its host and port become dest in the streamid.
     */
    private var serverAddress = serverAddress
    /**
     * Must be set before connect(), or the lateinit read throws.
     */
    lateinit var remoteUrl: String
    /** The full remote that connect() builds; links added later join the same stream with it. */
    private var remote = ""
    /**
     * Local address of the Wi-Fi link in use. "" marks the slot free, so compareAndSet("", addr)
     * only claims an empty slot and never replaces a live link.
     */
    private var wifiLink = AtomicReference("")
    private var cellLink = AtomicReference("")
    /**
     * Stays 0 until onStart gets a positive port; it is the key of this tunnel in
     * TmioProxy.tunnels.
     */
    var localPort = 0
    /**
     * Passed to proxy.start. It is 2 when a local address is known, and 0 when there is none, when
     * UDP is used or when cellular binding fails.
     */
    private var linkMode = 0
    /**
     * Previous rtt sample; stability is the absolute change from it, so the first sample gives 0.
     */
    private var lastRtt: Double? = null
    final override fun connect(address: InetSocketAddress) {
        AcceleratorConfig.listeners.add(this)
        proxy = TmioProxy()
        proxy!!.setListener(this)
        TmioProxy.wifiAddr = NetworkUtil.getLocalIpAddress(true)
        TmioProxy.cellAddr = NetworkUtil.getLocalIpAddress(false)
        // Sample the link stats once a second
        connectJob = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            .launch {
                while (true) {
                    delay(1000)
                    val rs = proxy!!.stats
                    // The stats JSON is parsed every second. A reply without the "current" object
                    // or one of its fields is skipped, and the loop waits for the next one.
                    val j = JSONObject(rs)
                    val cur = j.optJSONObject("current") ?: continue
                    val retrans = cur.optDouble("pkt_sent_loss")
                    val total = cur.optDouble("pkt_sent")
                    if (retrans.isNaN() || total.isNaN()) continue
                    val rtt = j.optDouble("rtt_ms")
                    val lastRtt1 = lastRtt
                    val stability = if (lastRtt1 != null) {
                        // E.g. rtt 95 after 80 gives stability 15, written as "15.00".
                        Math.abs(rtt - lastRtt1)
                    } else {
                        0.0
                    }
                    lastRtt = rtt
                    // E.g. pkt_sent_loss 5 of pkt_sent 200 gives 0.025, written as "2.50" after
                    // the ×100. With no losses the ratio stays 0 and total is not divided by.
                    val loss = if (retrans > 0) {
                        retrans * 1.0 / total
                    } else {
                        0.0
                    }
                    val delay = String.format("%.2f", rtt)
                    // Falls back to 0.0 when the ping stat lacks delayBefAccel.
                    val delayBefAccel = JSONObject(TmioProxy.getPingStat()).optDouble("delayBefAccel", 0.0)
                    // Kept where stat() reads it, until release() clears it.
                    AcceleratorConfig.pingStat = """
                    {
                        "delay": $delay,
                        "delayBefAccel": ${String.format("%.2f", delayBefAccel)},
                        "stability": ${String.format("%.2f", stability)},
                        "loss": ${String.format("%.2f", loss*100)}
                    }
                """.trimIndent()

                    TunnelLog.info("tmio", "proxy stat:${proxy!!.stats}")
                }
            }

        // Fills a slot only while it is still "", so an address claimed earlier is kept.
        if (TmioProxy.wifiAddr != null) {
            wifiLink.compareAndSet("", TmioProxy.wifiAddr)
        }
        if (TmioProxy.cellAddr != null) {
            cellLink.compareAndSet("", TmioProxy.cellAddr)
        }
        linkMode = 2
        if (TmioProxy.wifiAddr == null && TmioProxy.cellAddr == null) {
            linkMode = 0
        }
        val sessionId = AcceleratorConfig.pushDomain + AcceleratorConfig.account
        // Unix seconds as lowercase hex with no padding; e.g. 1700000000 s becomes "6553f100". It
        // is signed into txSecret together with pushKey and sessionId.
        val txTime = BigInteger.valueOf(System.currentTimeMillis() / 1000).toString(16)
        val txSecret = (AcceleratorConfig.pushKey + sessionId + txTime).md5()
        var prefix = ""
        if (protocol == "udp") {
            prefix = "$protocol://"
            linkMode = 0
        }
        // hostString is used so that no reverse DNS lookup happens.
        remote =
            "srt://$remoteUrl?streamid=#!::dest=$prefix${serverAddress.hostString}:${serverAddress.port}," +
                    "uid=${AcceleratorConfig.account},domain=${AcceleratorConfig.pushDomain}" +
                    ",sid=${sessionId},txTime=${txTime},txSecret=${txSecret}"
        TunnelLog.info("SRTTunnel", "wifi地址:${TmioProxy.wifiAddr} cell地址:${TmioProxy.cellAddr} userid:${AcceleratorConfig.account}")
        if (linkMode != 0) {
            val wifiAddr = TmioProxy.wifiAddr
            if (wifiAddr != null) {
                val wifiSocket = proxy!!.createSocket(wifiAddr)
                // protect keeps this socket's traffic outside the VPN, so it does not loop back
                // into the tunnel.
                vpnService.protect(wifiSocket)
                proxy!!.setFeatureConfig(1,"wlan", wifiAddr, remote, 0, 1, wifiSocket)
                TunnelLog.info("SRTTunnel","绑定wifi成功, 地址 $wifiAddr")
            }

            val cellAddr = TmioProxy.cellAddr
            // Cellular is bound only when there is no Wi-Fi address or the mode is DOUBLE_TUNNEL.
            if (cellAddr != null && (wifiAddr == null || AcceleratorConfig.mode == LiveAccelerator.Mode.DOUBLE_TUNNEL)) {
                val cellSocket = proxy!!.createSocket(cellAddr)
                try {
                    val pfd = ParcelFileDescriptor.adoptFd(cellSocket)
                    // The fd is detached after binding, so collecting pfd does not close tmio's socket.
                    if (NetworkUtil.bindSocketToCellular(pfd.fileDescriptor).also { pfd.detachFd() }) {
                        proxy!!.setFeatureConfig(1,"cell", cellAddr, remote, 0, 0, cellSocket)
                        TunnelLog.info("SRTTunnel","绑定cell成功, 地址 $cellAddr")
                    } else {
                        TunnelLog.error("SRTTunnel", "绑定移动网络失败，当前系统版本不支持此功能，建议升级")
                        // With binding refused, the proxy starts with linkMode 0.
                        linkMode = 0
                    }
                } catch (e: Exception) {
                    // Only printed; linkMode keeps its value and connect() goes on to start the
                    // proxy.
                    e.printStackTrace()
                }
            } else {
                TunnelLog.error("SRTTunnel","无法获取数据网络地址，请确认是否已开启数据流量上网。")
            }
        }
        // substringBefore cuts the remote at ",txSecret=", so the secret and what follows it are
        // not logged.
        TunnelLog.info("SRTTunnel", "tmio proxy start, local=${"${protocol}://0.0.0.0:0"}, remote=${remote.substringBefore(",txSecret=")}")
        // Start tmio client
        proxy!!.start(
            "${protocol}://0.0.0.0:0", remote, -1, 1, linkMode
        )
    }

    /**
     * Data does not pass through these hooks, so both are left empty.
     */
    final override fun onWritten(buffer: ByteBuffer) {}

    final override fun onReceived(buffer: ByteBuffer) {}

    final override fun onConnected(buffer: ByteBuffer) {
        TunnelLog.info("SRTTunnel", "$this onConnected")
        onTunnelEstablished()
    }

    final override fun isStarted(): Boolean = true

    /**
     * Both jobs are cancelled first; the stats loop ends at its next delay. The ping stat is
     * cleared only when a proxy was created.
     */
    override fun release() {
        connectJob?.cancel()
        retryJob?.cancel()
        if (proxy != null) {
            AcceleratorConfig.clearPingStat()
            proxy!!.stop()
            proxy!!.release()
        }
        AcceleratorConfig.listeners.remove(this)
    }

    @Throws(IOException::class)
    override fun onError(errorType: Int, errorCode: Int, msg: String?) {
        // Both link slots are set to null, and this tunnel's entry under localPort is taken out of
        // TmioProxy.tunnels.
        wifiLink.set(null)
        cellLink.set(null)
        TmioProxy.tunnels.remove(localPort)
        // This mapping is only used for the log text.
        val et = when (errorType) {
            1 -> "local error"
            2 -> "remote error"
            else -> "unknown"
        }
        val text = "$et: $msg, $errorCode"
        TunnelLog.error("SRTTunnel", "error event $text")
    }

    final override fun onNotify(event: String) {
        val text = "Notify: $event"
        TunnelLog.error("SRTTunnel", "notify event $text")

        val ip = when (event) {
            "wifiLost" -> wifiLink
            "cellLost" -> cellLink
            "wifiAvailable" -> {
                if (AcceleratorConfig.mode != LiveAccelerator.Mode.DOUBLE_TUNNEL)  return
                val newWifiIp = NetworkUtil.getLocalIpAddress(true)
                if (newWifiIp != null && wifiLink.compareAndSet("", newWifiIp)) {
                    val sock = proxy!!.createSocket(newWifiIp)
                    vpnService.protect(sock)
                    // The new link reuses remote, so it joins the stream that connect() opened.
                    proxy!!.addnewLink(1, "wlan", newWifiIp, remote, 0, 1, sock)
                    TunnelLog.info("SRTTunnel", "add wifi link $newWifiIp")
                } else {
                    TunnelLog.error("SRTTunnel", "try to add wifi link failed")
                }
                return
            }
            "cellAvailable" -> {
                if (AcceleratorConfig.mode != LiveAccelerator.Mode.DOUBLE_TUNNEL)  return
                val newCellIp = NetworkUtil.getLocalIpAddress(false)
                TunnelLog.info("SRTTunnel", "addlink get cell ip $newCellIp")
                if (newCellIp != null && cellLink.compareAndSet("", newCellIp)) {
                    val cellSock = proxy!!.createSocket(newCellIp)
                    val adoptSock = ParcelFileDescriptor.adoptFd(cellSock)
                    if (NetworkUtil.bindSocketToCellular(adoptSock.fileDescriptor).also { adoptSock.detachFd() }) {
                        proxy!!.addnewLink(1, "cell", newCellIp, remote, 0, 0, cellSock)
                        TunnelLog.info("SRTTunnel", "add cell link $newCellIp")
                    } else {
                        TunnelLog.error("SRTTunnel", "bind CellNet failed, cellip: $newCellIp")
                        // The slot is given back so a later cellAvailable can try again.
                        cellLink.set("")
                    }
                } else{
                    TunnelLog.error("SRTTunnel", "try to add cell link failed")
                }
                return
            }
            else -> if (wifiLink.get() == event) {
                wifiLink
            } else if (cellLink.get() == event) {
                cellLink
            } else {
                return
            }
        }
        ip.set("")
    }

    @Throws(IOException::class)
    override fun onStart(address: String?, port: Int) {
        TunnelLog.info("SRTTunnel", "srt tunnel start on: $port")
        // A non-positive port is ignored, and nothing is registered or opened.
        if (port <= 0) return
        localPort = port
        // A WeakReference, so the map does not keep a released tunnel alive.
        TmioProxy.tunnels[localPort] = WeakReference(this)
        destAddress = InetSocketAddress("127.0.0.1", port)
        val socket = SocketChannel.open()
        channel = socket
        channel.configureBlocking(false)
        if (vpnService.protect(channel.socket())) {
            try {
                // The channel is registered for OP_CONNECT before connect(), so the selector sees
                // the connection complete and onConnected can run; register wakes the selector.
                register(SelectionKey.OP_CONNECT)
                channel.connect(destAddress)
            } catch (ex: Exception) {
                TunnelLog.error("SRTTunnel","tmio listen socket error")
                // dispose() runs on an IO coroutine, outside this callback.
                retryJob = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                    .launch {
                        dispose()
                    }
            }
        } else {
            // Only logged; the channel is left unconnected and not registered.
            TunnelLog.warn("SRTTunnel", "protect failure")
        }
    }

    fun useUdpProtocol() {
        protocol = "udp"
    }
}
