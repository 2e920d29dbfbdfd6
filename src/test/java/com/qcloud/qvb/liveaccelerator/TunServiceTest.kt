/*
 * Tests TunService by writing hand-built IPv4 packets into the TUN through TunPeer and checking
 * what the service writes back. One test checks a UDP reply from a loopback server, one a DNS
 * answer that fills the service's dnsCache, and one a TCP SYN rewritten toward TcpProxy's port
 * while the connectionTable keeps the original destination. The service is started before the peer
 * is made, and it is destroyed before the peer and the servers are closed.
 */
package com.qcloud.qvb.liveaccelerator

import com.qcloud.qvb.liveaccelerator.Packets.APP
import com.qcloud.qvb.liveaccelerator.stubs.AccelServices
import com.qcloud.qvb.liveaccelerator.stubs.TunPeer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import java.net.DatagramSocket

@RunWith(RobolectricTestRunner::class)
class TunServiceTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val services = AccelServices()
    private lateinit var controller: ServiceController<TunService>
    private lateinit var peer: TunPeer
    private val servers = mutableListOf<DatagramSocket>()

    @Before
    fun setUp() {
        LiveAccelerator.setLogFile(folder.root.path, 7, LiveAccelerator.LogLevel.VERBOSE, false)
        // Creates the service and delivers one start command with flags 0 and start id 1.
        controller = Robolectric.buildService(TunService::class.java).create().startCommand(0, 1)
        peer = TunPeer()
    }

    @After
    fun tearDown() {
        controller.destroy()
        peer.close()
        servers.forEach { it.close() }
        services.close()
    }

    private fun udpServer(address: String, port: Int, answer: (ByteArray) -> ByteArray) {
        servers.add(Packets.udpServer(address, port, answer))
    }

    @Test
    fun udpRepliesComeBackThroughTheTunAndTrafficIsLogged() {
        udpServer("127.0.0.2", 23456) { it.decodeToString().uppercase().toByteArray() }
        peer.send(Packets.udp(APP, 40001, "127.0.0.2", 23456, "hello tun".toByteArray()))
        val reply = peer.receive { Packets.dstPort(it) == 40001 }
        assertNotNull(reply)
        reply!!
        assertEquals("127.0.0.2", Packets.source(reply))
        assertEquals(APP, Packets.destination(reply))
        assertEquals(23456, Packets.srcPort(reply))
        // The reply is 20 bytes of IPv4 header plus 8 bytes of UDP header plus the 9-byte "HELLO
        // TUN", which makes 37.
        assertEquals(37, reply.size)
        // Bytes 24 and 25 are the UDP length field: 8 + 9 = 17.
        assertEquals(17, (reply[24].toInt() shl 8) or reply[25].toInt())
        assertArrayEquals("HELLO TUN".toByteArray(), Packets.udpPayload(reply))
        assertTrue(Packets.checksumsValid(reply))
        // The 9 is the payload that was sent and the 37 is the whole reply packet.
        assertTrue(Packets.awaitLog("up 9 bytes, down 37 bytes"))
    }

    @Test
    fun dnsAnswersThroughTheTunFillTheCache() {
        // In the appended record, 0xC0 followed by 12 is a name pointer to offset 12, where the
        // question's name starts.
        udpServer("127.0.0.3", 53) { query ->
            // the query with the answer bit set and one A record pointing at the question's name
            query.copyOf(query.size).also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte(); it[7] = 1 } +
                byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 9)
        }
        // ID 0x1234, the recursion-desired flag and one question, then push.live.example with type
        // A and class IN.
        val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            byteArrayOf(4) + "push".toByteArray() + byteArrayOf(4) + "live".toByteArray() +
            byteArrayOf(7) + "example".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        peer.send(Packets.udp(APP, 40002, "127.0.0.3", 53, query))
        assertNotNull(peer.receive { Packets.srcPort(it) == 53 })
        val dns = controller.get().dnsCache
        val ip = IpPacketBuffer.parseIpv4("127.0.0.9")
        // The cache fills after the reply has passed, so this polls for up to 100 × 20 ms = 2 s.
        for (i in 0 until 100) if (dns.getDomainChain(ip).isEmpty()) Thread.sleep(20)
        assertEquals(listOf("push.live.example"), dns.getDomainChain(ip))
    }

    @Test
    fun tcpGoesThroughTheNatToTcpProxyAndBack() {
        val service = controller.get()
        val proxyPort = service.tcpProxy!!.port.toInt()
        peer.send(Packets.tcp(APP, 40003, "127.0.0.4", 8080, 0x02))
        val syn = peer.receive { it[9].toInt() == 6 && Packets.srcPort(it) == 40003 }!!
        assertEquals("127.0.0.4", Packets.source(syn))
        assertEquals(APP, Packets.destination(syn))
        // The SYN comes back addressed to the app at the proxy's port, with the original
        // destination as its source, so the kernel hands it to TcpProxy.
        assertEquals(proxyPort, Packets.dstPort(syn))
        assertTrue(Packets.checksumsValid(syn))
        // The entry is keyed by the app's address and source port and keeps the original port,
        // 8080.
        val entry = service.connectionTable.findConnection(IpPacketBuffer.parseIpv4(APP), 40003.toShort())!!
        assertEquals(8080, entry.port.toInt())

        // A SYN-ACK (0x12) from the proxy's port heading back to the app's port 40003.
        peer.send(Packets.tcp(APP, proxyPort, "127.0.0.4", 40003, 0x12))
        val back = peer.receive { it[9].toInt() == 6 && Packets.dstPort(it) == 40003 }!!
        assertEquals("127.0.0.4", Packets.source(back))
        // On the way back the source port becomes 8080 again, so the app sees its original peer.
        assertEquals(8080, Packets.srcPort(back))
        assertEquals(APP, Packets.destination(back))
        assertTrue(Packets.checksumsValid(back))
    }
}
