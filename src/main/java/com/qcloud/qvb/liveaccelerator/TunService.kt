/*
 * Runs the VPN that accelerates the app. It establishes a TUN that routes all IPv4 traffic, starts
 * UDPProxy and TcpProxy, and then starts a reader thread. That thread sends TCP segments through
 * the NAT kept in connectionTable and writes them back to the TUN, and passes UDP packets to
 * UDPProxy. Both proxies report bytes through onTraffic, and two coroutines launched in
 * startTrafficMonitor read those counters. The tunnel is started only while tun is null, and it is
 * torn down by a close intent, onRevoke or onDestroy.
 */
package com.qcloud.qvb.liveaccelerator

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The VPN: reads the app's IPv4 packets from the TUN, hands TCP to TcpProxy through the NAT in
 * ConnectionTable and UDP to UDPProxy, and counts the traffic both proxies report.
 */
class TunService : VpnService(), TrafficListener {
    /**
     * A non-null tun means the tunnel is up. onStartCommand and stopTunnel both test it before
     * acting.
     */
    private var tun: ParcelFileDescriptor? = null
    private var tunInput: FileChannel? = null
    internal var tcpProxy: TcpProxy? = null
    private var udpProxy: UDPProxy? = null
    private var monitor: Job? = null
    /**
     * This is the NAT that onTcpPacket fills and reads. The same table is passed to TcpProxy.
     */
    internal val connectionTable = ConnectionTable()
    internal val dnsCache = DnsCache()
    /**
     * These two counters are reset each interval by logTrafficLoop.
     */
    private val intervalUp = AtomicLong()
    private val intervalDown = AtomicLong()
    /**
     * Holds the up and down byte counts for each remote address, at indexes 0 and 1. reportLoop
     * drains it.
     */
    private val trafficByIp = ConcurrentHashMap<Int, LongArray>()
    private val reportMutex = Mutex()
    /**
     * Appends to this list are made only under reportMutex.
     */
    private val reports = ArrayList<String>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The close action is checked before the start path, so a close intent never starts a
        // tunnel and is not restarted.
        if (intent?.action == ACTION_CLOSE) {
            stopTunnel()
            broadcastStatus("stopped")
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start command while the tunnel is up only returns START_STICKY.
        if (tun == null) {
            startTunnel()
        }
        return START_STICKY
    }

    /** Another VPN took over. */
    override fun onRevoke() {
        stopTunnel()
        broadcastStatus("interrupted")
        stopSelf()
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    private fun startTunnel() {
        val fd = Builder()
            .setSession("LiveAccelerator")
            .addAddress(VPN_ADDRESS, 32)
            .addRoute("0.0.0.0", 0)
            .setBlocking(true)
            .establish()
        // establish() returns null when the app is not prepared for VPN, which means consent was
        // never given or was revoked.
        if (fd == null) {
            TunnelLog.error("tun", "establish failed, no vpn permission")
            stopSelf()
            return
        }
        tun = fd
        val udp = UDPProxy(this, fd, dnsCache)
        udp.trafficListener = this
        udp.start()
        val tcp = TcpProxy(this, connectionTable, dnsCache)
        tcp.trafficListener = this
        udpProxy = udp
        tcpProxy = tcp
        val input = FileInputStream(fd.fileDescriptor).channel
        tunInput = input
        // The reader gets its own output stream on the same descriptor, which it uses to write
        // rewritten TCP segments back.
        Thread({ readLoop(input, FileOutputStream(fd.fileDescriptor), tcp, udp) }, "TunReader").start()
        startTrafficMonitor()
        TunnelLog.info("tun", "vpn established, tcp proxy port ${tcp.port}")
        broadcastStatus("started")
    }

    private fun stopTunnel() {
        // Clearing tun first makes a second call return at once. This matters because close,
        // revoke and destroy can all arrive.
        val fd = tun ?: return
        tun = null
        monitor?.cancel()
        udpProxy?.stop()
        tcpProxy?.close()
        // The SRT tunnels the proxies opened go down with them.
        AcceleratorConfig.listeners.forEach { it.disable(true) }
        try {
            // Closing the channel also wakes the reader blocked in read().
            tunInput?.close()
            fd.close()
        } catch (e: IOException) {
            TunnelLog.warn("tun", "close tun $e")
        }
        TunnelLog.info("tun", "vpn stopped")
    }

    private fun readLoop(input: FileChannel, output: FileOutputStream, tcp: TcpProxy, udp: UDPProxy) {
        // 65535 is the largest IPv4 total length, so any packet fits in one read.
        val buffer = ByteBuffer.allocate(65535)
        try {
            while (true) {
                buffer.clear()
                val length = input.read(buffer)
                // A negative count is end of stream and ends the reader.
                if (length < 0) break
                // Skips reads shorter than the 20-byte IPv4 header, and any whose version nibble
                // is not 4. For example, 0x45 shr 4 gives 4, while IPv6's 0x60 gives 6.
                if (length < 20 || (buffer[0].toInt() shr 4) != 4) continue
                // A copy each, since UDPProxy may still queue a packet after the next one is read.
                val packet = buffer.array().copyOf(length)
                try {
                    // Byte 9 is the IPv4 protocol field: 6 is TCP and 17 is UDP. Any other
                    // protocol is ignored.
                    when (packet[9].toInt()) {
                        6 -> onTcpPacket(packet, tcp, output)
                        17 -> udp.onTUNReceived(IpPacketBuffer(ByteBuffer.wrap(packet)), UdpHeader(ByteBuffer.wrap(packet)))
                    }
                } catch (e: Exception) {
                    TunnelLog.warn("tun", "packet dropped $e")
                }
            }
        } catch (e: IOException) {
            TunnelLog.info("tun", "tun read ended $e")
        }
    }

    /**
     * The app's segment goes to TcpProxy's port as if it came from the original destination, which
     * the NAT keeps under the app's address and port; TcpProxy's segment goes back to the app from
     * the original destination and port.
     */
    private fun onTcpPacket(packet: ByteArray, tcp: TcpProxy, output: FileOutputStream) {
        val ip = IpPacket(packet)
        val header = TcpHeader(packet, ip.headerLength)
        val source = ip.sourceAddress
        val destination = ip.destinationAddress
        if (header.srcPort == tcp.port) {
            // A reply with no NAT entry is dropped without a trace. Both the store and the lookup
            // key the app port as a Short, so ports above 32767 still match.
            val entry = connectionTable.findConnection(source, header.dstPort.toShort()) ?: return
            header.setSrcPort(entry.port)
        } else {
            connectionTable.putConnection(source, header.srcPort.toShort(), destination, header.dstPort.toInt())
            header.setDstPort(tcp.port.toShort())
        }
        // Swapping the two addresses after the port rewrite gives both directions the shape shown
        // above.
        ip.sourceAddress = destination
        ip.destinationAddress = source
        // Checksums are recomputed after every address and port change and before the write.
        fixChecksums(ip, header)
        output.write(packet)
    }

    /**
     * Proxy threads call this concurrently. The atomics and the per-key compute keep each addition
     * from being lost.
     */
    override fun onTraffic(ip: Int, up: Long, down: Long) {
        intervalUp.addAndGet(up)
        intervalDown.addAndGet(down)
        trafficByIp.compute(ip) { _, counts ->
            (counts ?: LongArray(2)).also {
                it[0] += up
                it[1] += down
            }
        }
    }

    private fun startTrafficMonitor() {
        // The SupervisorJob keeps one failing job from cancelling the other. Keeping the scope's
        // Job lets stopTunnel cancel both with a single call.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch { TrafficMonitorStartJob(this@TunService).run() }
        scope.launch { TrafficMonitorStopJob(this@TunService).run() }
        monitor = scope.coroutineContext[Job]
    }

    /** Logs the bytes counted in each interval. */
    suspend fun logTrafficLoop() {
        while (true) {
            delay(TRAFFIC_INTERVAL_MS)
            // getAndSet reads and resets in one step, so bytes added meanwhile count toward the
            // next interval.
            val up = intervalUp.getAndSet(0)
            val down = intervalDown.getAndSet(0)
            if (up != 0L || down != 0L) {
                TunnelLog.info("traffic", "up $up bytes, down $down bytes")
            }
        }
    }

    /** Gathers each interval's traffic by address into a report. */
    suspend fun reportLoop() {
        while (true) {
            delay(TRAFFIC_INTERVAL_MS)
            val report = ArrayList<String>()
            // Removing each key takes its counts out. A later onTraffic for that address starts a
            // fresh array, which is reported in the next interval.
            for (ip in trafficByIp.keys) {
                trafficByIp.remove(ip)?.let {
                    report.add("${IpPacketBuffer.intToIpString(ip)} up ${it[0]} down ${it[1]}")
                }
            }
            if (report.isNotEmpty()) {
                cacheReports(report)
            }
        }
    }

    suspend fun cacheReports(list: List<String>) {
        reportMutex.withLock {
            reports.addAll(list)
            TunnelLog.debug("traffic", "report $list")
        }
    }

    private fun broadcastStatus(status: String) {
        // The extra carries "started", "stopped" or "interrupted".
        sendBroadcast(Intent(ACTION_SERVICE_STATUS).putExtra("service_status", status))
    }

    companion object {
        const val ACTION_SERVICE_STATUS = "com.qcloud.qvb.TunService.ACTION_SERVICE_STATUS"
        const val ACTION_CLOSE = "vt_close_service"
        /**
         * The tests write their app packets from this same address, as Packets.APP.
         */
        const val VPN_ADDRESS = "10.0.0.2"
        private const val TRAFFIC_INTERVAL_MS = 1000L
    }
}
