package com.qcloud.qvb.liveaccelerator.example

import com.qcloud.qvb.liveaccelerator.AndroidHost
import com.qcloud.qvb.liveaccelerator.LiveAccelerator
import com.qcloud.qvb.liveaccelerator.Packets
import com.qcloud.qvb.liveaccelerator.stubs.AccelServices
import com.qcloud.qvb.liveaccelerator.stubs.TunPeer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.file.Files

/**
 * An app's use of the SDK, run under Robolectric with the stand-in services: `mvn -Pexample test`.
 * AndroidHost does Android's part (the consent activity and the VPN service the SDK starts); the app
 * streams a few datagrams to an ingest server on this machine while accelerated. Asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        AccelServices().use {
            // Bound before any frame is sent, so the relayed frames find a receiver; receive()
            // below blocks until one arrives.
            val ingest = DatagramSocket(InetSocketAddress("127.0.0.2", 1935))
            val host = AndroidHost()
            LiveAccelerator.setLogFile(Files.createTempDirectory("lacc-example").toString(), 7, LiveAccelerator.LogLevel.WARNING, false)
            LiveAccelerator.onStatus(object : LiveAccelerator.StatusCallback {
                override fun onStatus(status: LiveAccelerator.StatusType, statusMsg: String, stateInfo: String) {
                    println("status: $status ($statusMsg)")
                }
            })
            // open() runs off the main thread while the host keeps the main looper turning, so the
            // consent screen and the service start it triggers can complete.
            val error = host.run {
                LiveAccelerator.open(host.app, "1400188888,1400188889", LiveAccelerator.Mode.DEFAULT, "anchor-42")
            }
            // Delivers whatever was started after open() returned, such as the VPN service.
            host.pump()
            println("open(): $error")

            // The app streams over UDP to its ingest server's port 1935, which the rules accelerate.
            TunPeer().use { app ->
                Thread.sleep(500) // the proxies fetch their rules
                for (i in 1..5) {
                    app.send(Packets.udp(Packets.APP, 42000, "127.0.0.2", 1935, "frame-$i".toByteArray()))
                    val packet = DatagramPacket(ByteArray(2048), 2048)
                    ingest.receive(packet)
                    // Each "ack-$i" is 5 bytes for i from 1 to 9, so a fixed length of 5 holds for
                    // this loop.
                    ingest.send(DatagramPacket("ack-$i".toByteArray(), 5, packet.socketAddress))
                    // Waits for the ack that comes back to the app's port 42000; packets for other
                    // ports don't end the wait.
                    app.receive { Packets.dstPort(it) == 42000 }
                }
                Thread.sleep(1500) // the stream runs on for a moment
            }
            println("stat(): ${LiveAccelerator.stat()}")
            val record = LiveAccelerator.accelRecord()
            println("accelRecord(): app=${record.app} name=${record.name} totalTime=${record.totalTime}s " +
                "avgDelayAfter=${record.avgDelayAfter}ms rttAfter=${record.rttAfter.toList()}")
            println("supportedApps(): ${LiveAccelerator.supportedApps().map { "${it.app} ${it.name}" }}")
            println("recentApps(5): ${LiveAccelerator.recentApps(5)}")
            println("logFile: ${LiveAccelerator.logFile}")

            // close() comes before shutdown() so the service receives its close intent on the pump
            // below, rather than only being destroyed.
            LiveAccelerator.close()
            host.pump()
            host.shutdown()
            ingest.close()
        }
    }
}
