package com.qcloud.qvb.liveaccelerator

import android.content.Context
import android.net.ConnectivityManager
import com.qcloud.qvb.liveaccelerator.Packets.APP
import com.qcloud.qvb.liveaccelerator.stubs.AccelServices
import com.qcloud.qvb.liveaccelerator.stubs.TunPeer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.net.DatagramSocket
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class UdpSrtTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val services = AccelServices()
    /**
     * This stays null in the test that goes through LiveAccelerator.open instead of startTun, and
     * tearDown skips it then.
     */
    private var controller: ServiceController<TunService>? = null
    private lateinit var peer: TunPeer
    /**
     * The server's thread adds to this list while the test reads it.
     */
    private val received = CopyOnWriteArrayList<String>()
    private val servers = mutableListOf<DatagramSocket>()

    /** A server at 127.0.0.2:[port] that answers each datagram with "re:" and the datagram. */
    private fun server(port: Int) {
        servers.add(Packets.udpServer("127.0.0.2", port) { received.add(it.decodeToString()); "re:".toByteArray() + it })
    }

    @Before
    fun setUp() {
        LiveAccelerator.setLogFile(folder.root.path, 7, LiveAccelerator.LogLevel.VERBOSE, false)
        // Every test gets the server on port 40000, which exchange uses by default.
        server(40000)
    }

    private fun startTun() {
        controller = Robolectric.buildService(TunService::class.java).create().startCommand(0, 1)
        peer = TunPeer()
        assertTrue(Packets.awaitLog("fetchRule updated, rules count:2"))
    }

    @After
    fun tearDown() {
        controller?.destroy()
        // The rule-fetch test never creates a peer.
        if (::peer.isInitialized) peer.close()
        servers.forEach { it.close() }
        services.close()
    }

    private val schedules get() = services.hits("tcdns.myqcloud.com/queryip")

    /** Sends [payload] from the app's [port] to 127.0.0.2:[dstPort] and returns the reply's payload. */
    private fun exchange(port: Int, payload: String, dstPort: Int = 40000): String {
        peer.send(Packets.udp(APP, port, "127.0.0.2", dstPort, payload.toByteArray()))
        // The filter also matches the payload, so the answer to an earlier packet from the same
        // port cannot be taken for this one.
        val reply = peer.receive { it[9].toInt() == 17 && Packets.dstPort(it) == port && Packets.udpPayload(it).decodeToString() == "re:$payload" }!!
        assertEquals("127.0.0.2", Packets.source(reply))
        assertEquals(dstPort, Packets.srcPort(reply))
        assertTrue(Packets.checksumsValid(reply))
        return Packets.udpPayload(reply).decodeToString()
    }

    @Test
    fun openThenAUdpStreamOnARulePortGoesThroughSrtAndIsRecorded() {
        val host = AndroidHost()
        assertEquals(LiveAccelerator.Error.NONE, host.run {
            LiveAccelerator.open(host.app, "1400188888", LiveAccelerator.Mode.DEFAULT, "anchor-7")
        })
        // The peer is created only after open has returned NONE.
        peer = TunPeer()
        assertTrue(Packets.awaitLog("fetchRule updated, rules count:2"))
        assertEquals("re:frame-1", exchange(41000, "frame-1"))
        assertEquals("re:frame-2", exchange(41000, "frame-2"))
        // Two frames from the same port form one session, which is scheduled once.
        assertEquals(1, schedules)
        val record = LiveAccelerator.accelRecord()
        assertEquals("1400188888", record.app)
        assertEquals("Demo Live", record.name)
        assertTrue(record.startTime > 0 && record.rttAfter.isNotEmpty())
        host.shutdown()
    }

    @Test
    fun aStreamThroughSrtStillGetsItsRepliesAfterEnableFeatureFalse() {
        startTun()
        assertEquals("re:frame-1", exchange(41005, "frame-1"))
        // Turning the feature off must not cut off replies for a session that already runs through
        // SRT.
        LiveAccelerator.enableFeature(false)
        try {
            assertEquals("re:frame-2", exchange(41005, "frame-2"))
        } finally {
            // The feature is turned back on even if the exchange fails, so later tests start with
            // it on.
            LiveAccelerator.enableFeature(true)
        }
    }

    @Test
    fun aPayloadMatchingAUdpRuleGoesThroughSrt() {
        startTun()
        server(23000)
        assertEquals("re:LIVEPUSH start", exchange(41001, "LIVEPUSH start", 23000))
        assertEquals(1, schedules)
    }

    @Test
    fun failedScheduleFallsBackToDirectWithQueuedPackets() {
        // With no edge every schedule fails, so the session falls back to direct.
        services.edge = null
        startTun()
        for (i in 1..3) peer.send(Packets.udp(APP, 41002, "127.0.0.2", 40000, "queued-$i".toByteArray()))
        // each queued packet is handed over by a coroutine of its own, so their order may change
        val replies = (1..3).map { Packets.udpPayload(peer.receive { Packets.dstPort(it) == 41002 }!!).decodeToString() }
        // All three packets, sent before any reply, reach the server and come back.
        assertEquals(setOf("re:queued-1", "re:queued-2", "re:queued-3"), replies.toSet())
        assertEquals(setOf("queued-1", "queued-2", "queued-3"), received.toSet())
        assertEquals(1, schedules)
    }

    @Test
    fun stunSessionStaysDirectUntilAPayloadMatchesARule() {
        startTun()
        // A STUN binding request: type 0x0001, length 0, the 0x2112A442 magic cookie and a 12-byte
        // transaction id of 0 to 11.
        val stun = byteArrayOf(0, 1, 0, 0, 0x21, 0x12, 0xA4.toByte(), 0x42) + ByteArray(12) { it.toByte() }
        server(19302)
        for (i in 1..2) {
            peer.send(Packets.udp(APP, 41003, "127.0.0.2", 19302, stun))
            assertArrayEquals("re:".toByteArray() + stun, Packets.udpPayload(peer.receive { Packets.dstPort(it) == 41003 }!!))
        }
        // Two STUN packets on port 19302 cause no schedule.
        assertEquals(0, schedules)
        // A payload that matches a rule on the same session is what triggers the schedule.
        assertEquals("re:SRTSTREAM go", exchange(41003, "SRTSTREAM go", 19302))
        assertEquals(1, schedules)
    }

    @Test
    fun sessionsBeyond512StillSend() {
        startTun()
        server(9000)
        // 42000..42512 is 513 ports, one more than 512, and each one opens a session of its own.
        for (port in 42000..42512) assertEquals("re:$port", exchange(port, "$port", 9000))
    }

    @Test
    fun fetchingTheUdpRulesAgainReplacesThem() {
        val rules = UdpRuleManager()
        rules.fetchRules()
        rules.fetchRules()
        assertTrue(Packets.awaitLog("rules count:2"))
        // No log file anywhere shows 4 rules, so the second fetch replaced the first set instead
        // of adding to it.
        assertFalse(File(LiveAccelerator.logFile).walk().any { it.isFile && it.readText().contains("rules count:4") })
    }

    @Test
    fun doubleTunnelRequestsBothNetworksAndALiveTunnelAddsTheCellLink() {
        // Both networks are cleared so that the only cell network seen is the one this test
        // supplies.
        NetworkUtil.setCellularNetwork(null)
        NetworkUtil.setWifiNetwork(null)
        TmioProxy.tunnels.clear() // released tunnels of earlier tests until they are collected
        startTun()
        exchange(41004, "frame")
        // changeMode needs the application context to register its network callbacks.
        LiveAccelerator.setApplicationContext(RuntimeEnvironment.getApplication())
        LiveAccelerator.changeMode(LiveAccelerator.Mode.DOUBLE_TUNNEL)
        try {
            val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callbacks = shadowOf(cm).networkCallbacks
            assertEquals(setOf("CellularNetworkCallback", "WifiNetworkCallback"), callbacks.map { it.javaClass.simpleName }.toSet())
            val cellular = callbacks.first { it is NetworkUtil.CellularNetworkCallback }
            val network = ShadowNetwork.newInstance(7)
            // Losing the network and then getting it back makes the callback report a cellular
            // network with net id 7.
            cellular.onLost(network)
            cellular.onAvailable(network)
            assertTrue(Packets.awaitLog("add cell link"))
            // Exactly one socket was bound to that network for the new link.
            assertEquals(1, shadowOf(network).boundSocketCount())
            // the link joins the live stream, which goes on in its session
            assertEquals("re:frame-2", exchange(41004, "frame-2"))
            // The link joins the existing session, so there is still only one schedule.
            assertEquals(1, schedules)
        } finally {
            // The mode and the cell network are reset even on failure so that later tests start in
            // DEFAULT mode.
            LiveAccelerator.changeMode(LiveAccelerator.Mode.DEFAULT)
            NetworkUtil.setCellularNetwork(null)
        }
    }
}
