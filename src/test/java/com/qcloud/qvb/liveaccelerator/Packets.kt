/*
 * Builds IPv4 UDP and TCP packets, with valid checksums, as the app would write them into the TUN.
 * It also reads addresses, ports and payloads back from packets the SDK writes, and verifies their
 * checksums. Both builders go through ip(), which adds a 20-byte header with no options and fills
 * in both checksums. awaitLog polls the SDK's log directory, and udpServer runs a local UDP server
 * on a daemon thread that answers each datagram.
 */
package com.qcloud.qvb.liveaccelerator

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/** IPv4 packets as the app writes them into the TUN, and checks on those the SDK writes back. */
object Packets {
    const val APP = "10.0.0.2"

    /**
     * Ones'-complement sum of big-endian 16-bit words, with an odd last byte padded by a zero, and
     * carries folded back in. For example, 0xFFFF + 0x0002 gives 0x10001, which folds to 0x0002.
     */
    private fun sum(data: ByteArray, from: Int, length: Int): Int {
        var s = 0
        var i = from
        while (i < from + length) {
            s += ((data[i].toInt() and 0xFF) shl 8) + (if (i + 1 < from + length) data[i + 1].toInt() and 0xFF else 0)
            i += 2
        }
        while (s shr 16 != 0) s = (s and 0xFFFF) + (s shr 16)
        return s
    }

    /**
     * The pseudo-header is the two addresses at bytes 12 to 19, the protocol and the transport
     * length. That length assumes a 20-byte IP header.
     */
    private fun pseudo(packet: ByteArray): Int {
        val length = packet.size - 20
        return sum(packet, 12, 8) + packet[9] + length
    }

    /** Whether the IP header and the UDP or TCP checksum verify. */
    fun checksumsValid(packet: ByteArray): Boolean {
        // A correct header sums to 0xFFFF including its stored checksum. The transport sum plus
        // the pseudo-header, folded once, must also be 0xFFFF.
        val transport = sum(packet, 20, packet.size - 20) + pseudo(packet)
        return sum(packet, 0, 20) == 0xFFFF && (transport and 0xFFFF) + (transport shr 16) == 0xFFFF
    }

    private fun ip(src: String, dst: String, protocol: Int, transport: ByteArray): ByteArray {
        val p = ByteBuffer.allocate(20 + transport.size)
        // 0x45 means version 4 with five 32-bit header words. The putInt(0) zeroes the id, flags
        // and fragment fields. The TTL is 64, and the checksum is a zero placeholder.
        p.put(0x45).put(0).putShort((20 + transport.size).toShort()).putInt(0).put(64).put(protocol.toByte()).putShort(0)
        p.putInt(IpPacketBuffer.parseIpv4(src)).putInt(IpPacketBuffer.parseIpv4(dst)).put(transport)
        val packet = p.array()
        // The header checksum is the complement of the header's sum taken while its checksum field
        // is still zero.
        val h = sum(packet, 0, 20).inv() and 0xFFFF
        packet[10] = (h shr 8).toByte(); packet[11] = h.toByte()
        // The checksum sits 6 bytes into the UDP header and 16 into the TCP header, after the 20
        // bytes of IP.
        val offset = if (protocol == 17) 26 else 36
        var t = sum(packet, 20, transport.size) + pseudo(packet)
        // Adding the pseudo-header can carry past 16 bits, so the sum is folded again before it is
        // complemented.
        while (t shr 16 != 0) t = (t and 0xFFFF) + (t shr 16)
        packet[offset] = (t.inv() shr 8).toByte(); packet[offset + 1] = t.inv().toByte()
        return packet
    }

    /**
     * The UDP length covers the 8-byte header plus the payload. The checksum is left at zero for
     * ip() to fill in.
     */
    fun udp(src: String, srcPort: Int, dst: String, dstPort: Int, payload: ByteArray): ByteArray =
        ip(src, dst, 17, ByteBuffer.allocate(8 + payload.size).putShort(srcPort.toShort()).putShort(dstPort.toShort())
            .putShort((8 + payload.size).toShort()).putShort(0).put(payload).array())

    /** A TCP segment with [flags] (0x02 SYN) and no options. */
    fun tcp(src: String, srcPort: Int, dst: String, dstPort: Int, flags: Int, payload: ByteArray = ByteArray(0)): ByteArray =
        ip(src, dst, 6, ByteBuffer.allocate(20 + payload.size).putShort(srcPort.toShort()).putShort(dstPort.toShort())
            .putInt(1000).putInt(0).put(0x50).put(flags.toByte()).putShort(65535.toShort()).putInt(0).put(payload).array())

    /**
     * These offsets assume a 20-byte IP header. Ports sit at 20 and 22, and the UDP payload starts
     * at 28, which is 20 bytes of IP plus 8 of UDP.
     */
    fun source(packet: ByteArray) = IpPacketBuffer.intToIpString(ByteBuffer.wrap(packet).getInt(12))
    fun destination(packet: ByteArray) = IpPacketBuffer.intToIpString(ByteBuffer.wrap(packet).getInt(16))
    fun srcPort(packet: ByteArray) = ByteBuffer.wrap(packet).getShort(20).toInt() and 0xFFFF
    fun dstPort(packet: ByteArray) = ByteBuffer.wrap(packet).getShort(22).toInt() and 0xFFFF
    fun udpPayload(packet: ByteArray) = packet.copyOfRange(28, packet.size)

    /** Waits until the SDK's log holds [text]. */
    fun awaitLog(text: String, timeoutMs: Long = 10000): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Every file under logFile is read again on each 20 ms poll until the deadline.
            if (File(LiveAccelerator.logFile).walk().any { it.isFile && it.readText().contains(text) }) return true
            Thread.sleep(20)
        }
        return false
    }

    /** A UDP server on this machine that answers each datagram with [answer]; close it when done. */
    fun udpServer(address: String, port: Int, answer: (ByteArray) -> ByteArray): DatagramSocket {
        val socket = DatagramSocket(InetSocketAddress(address, port))
        // A daemon thread does not keep the JVM alive. Closing the socket makes receive throw,
        // which ends the loop.
        thread(isDaemon = true) {
            val buffer = ByteArray(2048)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: Exception) {
                    break
                }
                // The receive buffer is reused, so the answer gets a copy cut to the received
                // length.
                val reply = answer(packet.data.copyOf(packet.length))
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
        return socket
    }
}
