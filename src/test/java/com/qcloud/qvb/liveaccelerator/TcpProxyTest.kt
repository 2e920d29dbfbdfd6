/*
 * Tests TcpProxy on its own, with the test doing the NAT step itself. Each test starts a loopback
 * server that answers in upper case, writes an entry into the shared ConnectionTable, connects to
 * the proxy's port and sends a message. The reply shows that bytes were relayed both ways. The
 * count of schedule requests that AccelServices saw shows whether a connection tried SRT (the
 * count rises) or went direct (the count stays the same). setUp waits for "got regex" in the log
 * before any test runs, and tearDown closes the proxy before the servers and sockets and then
 * turns the feature back on.
 */
package com.qcloud.qvb.liveaccelerator

import com.qcloud.qvb.liveaccelerator.stubs.AccelServices
import com.qcloud.qvb.liveaccelerator.stubs.ShadowTunVpnService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TcpProxyTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val services = AccelServices()
    private val dns = DnsCache()
    private val table = ConnectionTable()
    private lateinit var proxy: TcpProxy
    /**
     * Every server and client socket the helpers open, closed in tearDown so that fixed ports such
     * as 7001 and 1935 can be bound again by the next test.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    @Before
    fun setUp() {
        LiveAccelerator.setLogFile(folder.root.path, 7, LiveAccelerator.LogLevel.DEBUG, false)
        LiveAccelerator.enableFeature(true)
        proxy = TcpProxy(Robolectric.buildService(TunService::class.java).create().get(), table, dns)
        // setUp fails unless the log shows this line, so no test sends traffic before that point.
        assertTrue(Packets.awaitLog("got regex"))
    }

    @After
    fun tearDown() {
        proxy.close()
        AcceleratorConfig.listeners.forEach { it.disable(true) }
        closeables.forEach { it.close() }
        services.close()
        LiveAccelerator.enableFeature(true)
    }

    /** A server at [address]:[port] that answers each read with it in upper case; its sockets in [accepted]. */
    private fun server(address: String, port: Int, accepted: MutableList<Socket> = mutableListOf()): ServerSocket {
        val server = ServerSocket(port, 50, java.net.InetAddress.getByName(address))
        closeables.add(server)
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept throws once tearDown closes the server, and that ends this loop.
                val socket = try { server.accept() } catch (e: Exception) { break }
                accepted.add(socket)
                thread(isDaemon = true) {
                    val buffer = ByteArray(4096)
                    try {
                        while (true) {
                            val n = socket.getInputStream().read(buffer)
                            if (n < 0) break
                            // Each read is echoed on its own, so a message split across reads
                            // comes back in pieces that hold the same bytes.
                            socket.getOutputStream().write(buffer.copyOf(n).decodeToString().uppercase().toByteArray())
                        }
                    } catch (e: Exception) {
                        // closed
                    }
                    socket.close()
                }
            }
        }
        return server
    }

    /**
     * The app's connection to [destination]:[port] as the kernel hands it to TcpProxy after the NAT:
     * from the original destination, to the proxy's port, with the NAT entry TunService records.
     */
    private fun connect(destination: String, port: Int): Socket {
        val socket = Socket()
        closeables.add(socket)
        // Port 0 picks a free port; binding to the destination address makes the proxy see the
        // connection arrive from the original destination, just as the TUN rewrite in
        // TunServiceTest delivers it.
        socket.bind(InetSocketAddress(destination, 0))
        // The entry is written before connecting so it exists when the proxy accepts; a port above
        // 32767 turns negative as a Short (50000 becomes -15536) but keeps the same 16 bits.
        table.putConnection(IpPacketBuffer.parseIpv4("127.0.0.1"), socket.localPort.toShort(), IpPacketBuffer.parseIpv4(destination), port)
        socket.connect(InetSocketAddress("127.0.0.1", proxy.port.toInt()))
        socket.soTimeout = 10000
        return socket
    }

    private fun Socket.exchange(data: ByteArray): String {
        getOutputStream().write(data)
        val buffer = ByteArray(4096)
        // A single read takes whatever has arrived, and the tests treat that as the whole reply.
        return buffer.copyOf(getInputStream().read(buffer)).decodeToString()
    }

    /**
     * A count of 0 means that no connection in the test asked for a schedule.
     */
    private val schedules get() = services.hits("tcdns.myqcloud.com/queryip")

    @Test
    fun directRelayBothWaysAndCloseReachesTheOtherSide() {
        val accepted = mutableListOf<Socket>()
        server("127.0.0.5", 7001, accepted)
        val first = connect("127.0.0.5", 7001)
        assertEquals("HELLO", first.exchange("hello".toByteArray()))
        // only the outbound socket leaves the VPN; the app-facing one answers through the TUN
        val protected = ShadowTunVpnService.protectedSockets
        // The server sees the proxy's outbound socket as its peer, so the protected socket with
        // that local port is the outbound one.
        assertTrue(protected.any { it.localPort == accepted[0].port })
        // No protected socket is connected to the app socket's port, so the proxy's app-facing
        // side stays inside the VPN.
        assertTrue(protected.none { it.port == first.localPort })
        first.close()
        // The close reaches the server asynchronously, so this waits up to 500 × 10 ms = 5 s.
        for (i in 0 until 500) if (!accepted[0].isClosed) Thread.sleep(10)
        assertTrue(accepted[0].isClosed)

        val second = connect("127.0.0.5", 7001)
        assertEquals("AGAIN", second.exchange("again".toByteArray()))
        accepted[1].close()
        assertEquals(-1, second.getInputStream().read())
        assertEquals(0, schedules)
    }

    @Test
    fun rtmpGoesThroughSrtAndStatReportsIt() {
        server("127.0.0.6", 1935)
        val app = connect("127.0.0.6", 1935)
        assertEquals("PUBLISH LIVE", app.exchange("publish live".toByteArray()))
        assertEquals(1, schedules)
        for (i in 0 until 300) if (AcceleratorConfig.pingStat.isEmpty()) Thread.sleep(10)
        val stat = LiveAccelerator.stat()
        // The stub relay measured a round trip when it connected, and its TCP path counts no lost
        // packets, so loss is 0.
        assertTrue(stat.delay > 0 && stat.delayBefAccel > 0)
        assertEquals(0.0, stat.loss, 0.0)
    }

    @Test
    fun failedScheduleFallsBackToDirect() {
        // With no edge the schedule fails, yet the echo still arrives, and the count of 1 shows
        // that the attempt was made.
        services.edge = null
        server("127.0.0.6", 1935)
        assertEquals("RTMP", connect("127.0.0.6", 1935).exchange("rtmp".toByteArray()))
        assertEquals(1, schedules)
    }

    @Test
    fun enableFeatureTakesSrtDownAndBringsItBack() {
        server("127.0.0.6", 1935)
        val live = connect("127.0.0.6", 1935)
        assertEquals("SRT", live.exchange("srt".toByteArray()))
        LiveAccelerator.enableFeature(false)
        // Turning the feature off ends the connection that already went through SRT.
        assertEquals(-1, live.getInputStream().read())
        assertEquals("DIRECT", connect("127.0.0.6", 1935).exchange("direct".toByteArray()))
        assertEquals(1, schedules)
        LiveAccelerator.enableFeature(true)
        assertEquals("SRT AGAIN", connect("127.0.0.6", 1935).exchange("srt again".toByteArray()))
        // After the feature is turned back on, the next connection on port 1935 schedules again,
        // so the count reaches 2.
        assertEquals(2, schedules)
    }

    /** A TLS handshake record whose ClientHello names [sni]. */
    private fun clientHello(sni: String): ByteArray {
        // For "push.live.example" (17 characters) the name-length byte is 20, the body is 6 + 8 +
        // 5 + 17 = 36 bytes and the record is 41 bytes; every byte stays below 0x80, so decoding
        // and upper-casing change only the letters.
        val body = byteArrayOf(1, 0, 0, 40, 3, 3) + ByteArray(8) + byteArrayOf(0, 0, 0, (sni.length + 3).toByte(), 0) + sni.toByteArray()
        return byteArrayOf(0x16, 3, 1, 0, body.size.toByte()) + body
    }

    @Test
    fun clientHelloMatchingARuleGoesThroughSrtOthersDirect() {
        server("127.0.0.7", 443)
        val matching = clientHello("push.live.example")
        assertEquals(matching.decodeToString().uppercase(), connect("127.0.0.7", 443).exchange(matching))
        assertEquals(1, schedules)
        val other = clientHello("www.example.org")
        assertEquals(other.decodeToString().uppercase(), connect("127.0.0.7", 443).exchange(other))
        assertEquals(1, schedules)
    }

    @Test
    fun bytesAfterTheClientHelloWhileSrtIsSetUpFollowIt() {
        server("127.0.0.7", 443)
        val hello = clientHello("push.live.example")
        val app = connect("127.0.0.7", 443)
        // The latch holds the schedule request open, so SRT setup stalls while more bytes arrive.
        services.scheduleGate = CountDownLatch(1)
        try {
            app.getOutputStream().write(hello)
            // For this name the hello is 41 bytes, so the awaited line reads "has remain 41, save
            // it".
            assertTrue(Packets.awaitLog("has remain ${hello.size}, save it"))
            app.getOutputStream().write("more".toByteArray())
            assertTrue(Packets.awaitLog("has remain 4, save it"))
        } finally {
            // The latch is released in finally so that a failed wait cannot leave the schedule
            // blocked for tearDown.
            services.scheduleGate!!.countDown()
        }
        val expected = (hello + "more".toByteArray()).decodeToString().uppercase().toByteArray()
        val reply = ByteArray(expected.size)
        var n = 0
        // The saved bytes and the later ones may arrive in several segments, so this keeps reading
        // until the full expected length is in.
        while (n < reply.size) n += app.getInputStream().read(reply, n, reply.size - n)
        assertArrayEquals(expected, reply)
    }

    @Test
    fun aConnectionWithNoNatEntryIsClosed() {
        // This connects straight to the proxy with no table entry, so the proxy has no destination
        // and the test expects the socket to be closed.
        val socket = Socket("127.0.0.1", proxy.port.toInt())
        closeables.add(socket)
        socket.soTimeout = 10000
        assertEquals(-1, socket.getInputStream().read())
    }

    @Test
    fun destinationWhoseNameMatchesARuleGoesThroughSrt() {
        // The 28 zero bytes in front are the size of an IPv4 header plus a UDP header. Then come a
        // DNS header with ID 1, flags 0x8180, no questions and one answer, and an A record for
        // push.live.example with a TTL of 60 that points to 127.0.0.8.
        val answer = ByteBuffer.allocate(128).put(ByteArray(28)).put(byteArrayOf(0, 1, 0x81.toByte(), 0x80.toByte(), 0, 0, 0, 1, 0, 0, 0, 0))
            .put(byteArrayOf(4) + "push".toByteArray() + byteArrayOf(4) + "live".toByteArray() + byteArrayOf(7) + "example".toByteArray() + 0)
            .put(byteArrayOf(0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 8))
        // flip sets the limit at the written end, and position(28) makes parsing start at the DNS
        // header.
        dns.parseResponse(answer.flip().position(28) as ByteBuffer)
        server("127.0.0.8", 8080)
        assertEquals("GET", connect("127.0.0.8", 8080).exchange("get".toByteArray()))
        assertEquals(1, schedules)
        server("127.0.0.5", 8080)
        assertEquals("OTHER", connect("127.0.0.5", 8080).exchange("other".toByteArray()))
        assertEquals(1, schedules)
    }
}
