/*
 * Relays UDP traffic between the VPN tun interface and real network sockets, and writes each reply
 * back into the tun as a rebuilt IPv4/UDP packet. onTUNReceived keys a NatSession by source
 * address and port. It either opens a direct non-blocking DatagramChannel for the session or hands
 * the session to SrtProxyCoroutine, which happens when the destination port is in the fetched rule
 * list or the payload matches a UDP rule. A thread started by start() runs the selector loop in
 * run() and passes each readable key to handleSelectedKey, which builds replies in one shared
 * buffer. Channel registration from other threads is coordinated through lock and
 * selector.wakeup(). Packets that arrive before a channel exists are queued under mutex until
 * rawProxy flushes them.
 */
package com.qcloud.qvb.liveaccelerator

import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

class UDPProxy(val tun: TunService, val tunFd: ParcelFileDescriptor, val dns: DnsCache) :
    Runnable {
    /**
     * Per-flow state: srcIp/srcPort is the tun-side client and remoteIp/remotePort is where
     * payloads are sent. originalIp/originalPort start equal to the remote pair and are used as
     * the reply source when the two pairs differ and the reply comes from loopback.
     */
    class NatSession {
        var srcIp = 0
        var srcPort: Short = 0
        var remoteIp = 0
        var remotePort: Short = 0
        var originalIp = 0
        var originalPort: Short = 0
        var lastActiveTime = 0L
        var channel: DatagramChannel? = null
        /**
         * Set when the first payload passes PacketValidator, and cleared at the first later
         * payload that fails it.
         */
        var matched = false
        /**
         * Payload copies made while channel is null, capped at 15. They are left in write mode, so
         * rawProxy flips each one before sending.
         */
        val pendingBuffers = arrayListOf<ByteBuffer>()
    }

    val sessions = ConcurrentHashMap<ULong, NatSession>()
    internal val selector: Selector = Selector.open()
    private lateinit var receivedThread: Thread
    private var stopped = false
    private val tunOutput = ParcelFileDescriptor.AutoCloseOutputStream(tunFd)
    /**
     * One buffer backs responseIp, responseUdp and receiveBuffer: replies are received at offset
     * 28 and headers are written in front of them, so each packet must reach the tun before the
     * next receive overwrites it.
     */
    private val packetBuffer = ByteBuffer.allocate(65535)
    private val responseIp = IpPacketBuffer(packetBuffer)
    private val responseUdp = UdpHeader(packetBuffer)
    private val receiveBuffer = packetBuffer
    /**
     * Held around wakeup plus register and briefly taken by run after every select, so a
     * registering thread finishes before select blocks again.
     */
    val lock = Any()
    /**
     * Serializes queueing in onTUNReceived with channel creation and flushing in rawProxy, so no
     * packet is queued after its session's flush.
     */
    val mutex = kotlinx.coroutines.sync.Mutex()
    /**
     * Destination ports read once from the fetched rules; a new session to one of them is handed
     * to SrtProxyCoroutine.
     */
    val proxyPorts: MutableSet<Int> = Collections.synchronizedSet(LinkedHashSet<Int>())
    private val ruleMatcher = UdpRuleManager()

    var trafficListener: TrafficListener? = null

    init {
        // Rules load on the IO dispatcher, so until this finishes proxyPorts is empty and new
        // sessions take the direct path; a failed fetch adds no ports.
        CoroutineScope(Dispatchers.IO).launch {
            val rules = fetchRule().trim()
            // Each line's first space-separated token becomes a port if it parses and lies in
            // 1..65535, e.g. "5000 srt" gives 5000 and "0 x" is dropped.
            val ports = rules.split("\n").mapNotNull {
                val port = it.split(" ")[0].toIntOrNull()
                if (port != null && port > 0 && port <= 65535) port else null
            }
            proxyPorts.addAll(ports)
            AcceleratorLog.info("udp-proxy", "got udp proxy rules $proxyPorts")
            ruleMatcher.fetchRules()
        }
    }

    /**
     * Opens a bound, non-blocking channel, sends every queued payload to the remote address under
     * mutex, then publishes the channel; selector registration happens afterwards under lock.
     */
    suspend fun rawProxy(natSession: NatSession) {
        mutex.withLock {
            // 创建通道
            val channel = DatagramChannel.open()
            channel.configureBlocking(false)
            channel.socket().bind(InetSocketAddress(0))
            tun.protect(channel.socket())

            val addr = IpPacketBuffer.intToInetAddress(natSession.remoteIp)
            val address = InetSocketAddress(addr, natSession.remotePort.toUShort().toInt())
            natSession.pendingBuffers.forEach {
                it.flip()
                AcceleratorLog.debug("udp-proxy", "tmio buffer remain: ${it.remaining()}")
                channel.send(it, address)
            }
            natSession.pendingBuffers.clear()
            // Assigning the channel only after the flush keeps queued packets ahead of later
            // direct sends, which check channel outside the mutex.
            natSession.channel = channel
        }
        synchronized(lock) {
            // Wakeup first so a blocked select returns; run then waits on lock until register
            // completes.
            selector.wakeup()
            natSession.channel!!.register(selector, SelectionKey.OP_READ, natSession)
        }
    }

    /**
     * Blocking HTTPS GET with 5 s connect and read timeouts; returns the body only on status 200,
     * and otherwise logs and returns the initial empty rule.
     */
    private fun fetchRule(): String {
        var rule = ""
        try {
            val url = URL("https://rules.example/LiveAccelerator/UDPProxyRule")
            val urlConnection = url.openConnection() as HttpsURLConnection
            val sslContext = SSLContext.getDefault()
            urlConnection.sslSocketFactory = sslContext.socketFactory
            urlConnection.connectTimeout = 5000
            urlConnection.readTimeout = 5000

            if (urlConnection.responseCode == 200) {
                val text = urlConnection.inputStream.bufferedReader().readText()
                AcceleratorLog.debug("fetchUDPProxyRule", text)
                rule = text
            } else {
                AcceleratorLog.warn("fetchUDPProxyRule", "Request failed with response code ${urlConnection.responseCode}")
            }

            urlConnection.disconnect()
        } catch (e: Exception) {
            AcceleratorLog.info("fetchUDPProxyRule", "fetchRule exception e:$e")
        }

        return rule
    }

    @Throws(IOException::class)
    fun onTUNReceived(ipHeader: IpPacketBuffer, udpHeader: UdpHeader) {
        val ipAndPort =
            (ipHeader.sourceAddress.toULong() shl 16) + udpHeader.srcPort.toULong()
        val destinationAddress =
            IpPacketBuffer.intToInetAddress(ipHeader.destinationAddress)
        val destination = InetSocketAddress(destinationAddress, udpHeader.dstPort.toUShort().toInt())

        var session: NatSession? = sessions[ipAndPort]
        if (session == null) {
            session = NatSession()
            session.srcIp = ipHeader.sourceAddress
            session.srcPort = udpHeader.srcPort
            session.remoteIp = ipHeader.destinationAddress
            session.remotePort = udpHeader.dstPort
            session.originalIp = ipHeader.destinationAddress
            session.originalPort = udpHeader.dstPort
            // A new session counts as active now, so pruning below does not take it at once.
            session.lastActiveTime = System.nanoTime()

            // The Short port is read as unsigned, so rule ports above 32767 match as well.
            if (proxyPorts.contains(udpHeader.dstPort.toUShort().toInt())) {
                AcceleratorLog.info("udp-proxy", "got udp proxy rules $proxyPorts")
                val address = IpPacketBuffer.intToIpString(ipHeader.destinationAddress)
                val port = udpHeader.dstPort.toUShort().toInt()
                CoroutineScope(Dispatchers.IO).launch {
                    SrtProxyCoroutine(address, this@UDPProxy, session, port).invokeSuspend()
                }
            } else {
                // duplicate leaves m_Data's position untouched; the slice starts at the payload.
                var readBuffer = udpHeader.m_Data.duplicate()
                readBuffer.position(8 + 20);        // UdpHeader
                readBuffer = readBuffer.slice()

                // Non-matching payloads get a direct channel; matching ones go to
                // SrtProxyCoroutine with channel left null, so packets queue until rawProxy.
                if (!ruleMatcher.matchesUdpRule(readBuffer)) {
                    // 去掉头部 28个字节
                    readBuffer = udpHeader.m_Data.duplicate()
                    readBuffer.position(8 + 20);        // UdpHeader
                    readBuffer = readBuffer.slice()
                    if (PacketValidator.isValidPacket(readBuffer)) {
                        session.matched = true
                    }

                    val channel = DatagramChannel.open()
                    channel.configureBlocking(false)
                    channel.socket().bind(InetSocketAddress(0))
                    tun.protect(channel.socket())
                    session.channel = channel

                    // Same wakeup-then-register pattern as rawProxy, guarded by lock.
                    synchronized(lock) {
                        selector.wakeup()
                        channel.register(selector, SelectionKey.OP_READ, session)
                    }
                } else {
                    AcceleratorLog.info("udp-proxy", "udp packet pattern match")
                    val address = IpPacketBuffer.intToIpString(ipHeader.destinationAddress)
                    val port = udpHeader.dstPort.toUShort().toInt()
                    CoroutineScope(Dispatchers.IO).launch {
                        SrtProxyCoroutine(address, this@UDPProxy, session, port).invokeSuspend()
                    }
                }
            }

            // Stored only after the path is chosen; any SrtProxyCoroutine started above runs
            // asynchronously.
            sessions[ipAndPort] = session
            AcceleratorLog.verbose(
                "udp-proxy",
                "add nat, src:" + ipHeader.sourceAddress.toUInt() + ":" + udpHeader.srcPort.toUShort()
            )

            // Pruning runs only when a session is created and the map exceeds 512; entries idle
            // longer than a minute are closed and removed, while the new session survives because
            // its time was just set.
            if (sessions.size > 512) {
                AcceleratorLog.error("udp-proxy", "clear sessions size:" + sessions.size)
                // Clean 60 seconds old entries.
                val now = System.nanoTime()
                val iterator: MutableIterator<MutableMap.MutableEntry<ULong, NatSession>> =
                    sessions.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val key = entry.key
                    val value = entry.value
                    if (now - value.lastActiveTime > 60000000000L) { // 一分钟
                        if (value.channel != null) {
                            value.channel?.close()
                        }
                        sessions.remove(key)
                        AcceleratorLog.error("UdpProxy", "remove $key");
                    }
                }
            }
        }

        // While matched, each payload is rechecked; an invalid one that matches a UDP rule moves
        // the session from its direct channel to SrtProxyCoroutine.
        if (session.matched) {
            var readBuffer = udpHeader.m_Data.duplicate()
            readBuffer.position(8 + 20);        // UdpHeader
            readBuffer = readBuffer.slice()

            if (!PacketValidator.isValidPacket(readBuffer)) {
                if (ruleMatcher.matchesUdpRule(readBuffer)) {
                    // remove from selector
                    session.channel?.close()
                    session.channel = null
                    CoroutineScope(Dispatchers.IO).launch {
                        SrtProxyCoroutine(
                            IpPacketBuffer.intToIpString(ipHeader.destinationAddress),
                            this@UDPProxy,
                            session,
                            udpHeader.dstPort.toUShort().toInt()
                        ).invokeSuspend()
                    }
                }
                session.matched = false
            }
        }

        // Skips the 8-byte UDP header so send and the traffic count cover only the payload.
        udpHeader.m_Data.position(udpHeader.offset + 8)
        val remoteIp = IpPacketBuffer.intToInetAddress(session.remoteIp)
        val remotePort = session.remotePort.toUShort().toInt()
        val remoteAddress = InetSocketAddress(remoteIp, remotePort)

        // 获取 IP 地址的各个部分
        val octets = ipHeader.destinationAddress
        val firstOctet = (octets shr 24) and 0xFF
        val secondOctet = (octets shr 16) and 0xFF

        // 检查是否为私有IP地址
        val isPrivateIp = when (firstOctet) {
            10 -> true
            172 -> secondOctet in 16..31
            192 -> secondOctet == 168
            else -> false
        }

        // Uplink bytes are reported only for non-private destinations (10/8, 172.16/12,
        // 192.168/16).
        if (!isPrivateIp) {
            trafficListener?.onTraffic(
                ipHeader.destinationAddress, udpHeader.m_Data.remaining().toLong(), 0
            )
        }
        // Fast path when a channel exists; lastActiveTime is refreshed only on a send.
        if (session.channel != null) {
            session.channel!!.send(udpHeader.m_Data, remoteAddress)
            session.lastActiveTime = System.nanoTime()
        } else {
            // The coroutine rechecks channel under mutex because rawProxy may have set it in the
            // meantime.
            CoroutineScope(Dispatchers.IO).launch {
                mutex.withLock {
                    try {
                        if (session.channel == null) {
                            // At most 15 payloads wait; the 16th and later are dropped.
                            if (session.pendingBuffers.size < 15) {
                                AcceleratorLog.debug(
                                    "udp-proxy",
                                    "tmio channel is null, add buffer remain: ${udpHeader.m_Data.remaining()}"
                                )
                                session.pendingBuffers.add(
                                    ByteBuffer.allocate(
                                        udpHeader.m_Data.remaining()
                                    ).apply {
                                        put(udpHeader.m_Data)
                                    }
                                )
                            } else {
                                AcceleratorLog.error("udp-proxy", "bufferList is full, drop packet")
                            }
                        } else {
                            AcceleratorLog.debug("udp-proxy", "tmio channel is ready, send buffer")
                            session.channel!!.send(udpHeader.m_Data, remoteAddress)
                            session.lastActiveTime = System.nanoTime()
                        }
                    } catch (e: Exception) {
                        AcceleratorLog.warn("udp-proxy", "tmio channel send buffer $e")
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    fun handleSelectedKey(key: SelectionKey) {
        val channel = key.channel() as DatagramChannel
        val session = key.attachment() as NatSession

        while (true) {
            receiveBuffer.clear()
            // skip 28 bytes
            receiveBuffer.position(28)
            val remoteAddr: SocketAddress? = channel.receive(receiveBuffer)
            if (remoteAddr == null) {
                break
            }
            val inetSocketAddress = remoteAddr as InetSocketAddress
            responseIp.initHeader()
            responseIp.totalLength = receiveBuffer.position()
            responseIp.setProtocolUdp()

            // 回包来自本地代理时，源地址和端口改回原始目的地址
            if (inetSocketAddress.hostString.contains("127.0.0.1") && session.remotePort != session.originalPort && session.remoteIp != session.originalIp) {
                responseIp.sourceAddress = session.originalIp
                responseUdp.srcPort = session.originalPort
            } else {
                // The sender's address bytes are read as a big-endian int, the same form session
                // addresses use.
                responseIp.sourceAddress = ByteBuffer.wrap(remoteAddr.address.address).int
                responseUdp.srcPort = remoteAddr.port.toShort()
            }
            responseIp.destinationAddress = session.srcIp
            responseUdp.setLength(receiveBuffer.position() - 20)
            responseUdp.dstPort = session.srcPort

            // Checksums are computed only after every header field has been set.
            UdpHeader.updateChecksums(responseIp, responseUdp)

            val downlink = receiveBuffer.position().toLong()

            trafficListener?.onTraffic(session.srcIp, 0, downlink)

            // Writes bytes 0 up to the receive position of the backing array, which hold headers
            // plus payload.
            tunOutput.write(packetBuffer.array(), 0, receiveBuffer.position())

            // 处理DNS响应
            if (responseUdp.srcPort.toInt() == 53) {
                // Limits the view to the DNS message for parseResponse; the next clear() restores
                // the buffer.
                with(responseIp.buffer) {
                    limit(position())
                    position(28)
                    dns.parseResponse(this)
                }
            }
        }

        // Uses the source port of the reply last built in packetBuffer; a DNS session is closed
        // and removed, so the next query creates a new session.
        if (responseUdp.srcPort.toInt() == 53) {
            session.channel?.close()

            val ipAndPort =
                (session.srcIp.toULong() shl 16) + session.srcPort.toULong()
            sessions.remove(ipAndPort)
            AcceleratorLog.verbose(
                "udp",
                "remove nat, src:" + session.srcIp.toUInt() + ":" + session.srcPort.toUShort()
            )
        }
    }

    /**
     * Creates and starts a new selector thread on each call.
     */
    fun start() {
        AcceleratorLog.debug("udp-proxy", "start thread")
        stopped = false;
        receivedThread = Thread(this, "UDPProxyThread")
        receivedThread.start()
    }

    /**
     * Closing the selector lets a blocked select in run return, so the loop ends and its finally
     * calls stop again; closing an already-closed selector or channel has no effect.
     */
    fun stop() {
        stopped = true
        try {
            selector.close()
            sessions.entries.forEach {
                val session = it.value
                if (session != null && session.channel != null) {
                    session.channel?.close();
                }
            }
            sessions.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        AcceleratorLog.debug("udp-proxy", "stop")
    }

    /**
     * Selector loop: handles readable keys until stopped, and any exception escaping the loop ends
     * the thread through stop.
     */
    override fun run() {
        try {
            while (!stopped) {
                if (selector.select() != 0) {
                    val it: MutableIterator<SelectionKey> = selector.selectedKeys().iterator()
                    while (it.hasNext()) {
                        val key: SelectionKey = it.next()
                        if (key.isValid) {
                            try {
                                if (key.isReadable) {
                                    handleSelectedKey(key)
                                }
                            } catch (e: Exception) {
                                AcceleratorLog.warn("udp", e.stackTraceToString())
                            }
                        }
                        // Removing the key from the selected set keeps the next select from
                        // reporting it again.
                        it.remove()
                    }
                }

                synchronized(lock) {
                    // 让出锁，以便其他线程完成通道注册
                }
            }
        } catch (e: Exception) {
            AcceleratorLog.warn("udp", e.stackTraceToString())
        } finally {
            stop()
        }
    }
}
