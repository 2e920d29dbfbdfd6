/*
 * Wraps a ByteBuffer holding an IPv4 header and exposes its fields as properties. It uses absolute
 * get and put, which never move the buffer position and follow the buffer's byte order. To build a
 * header, call initHeader, then setProtocolUdp, then set the addresses and totalLength. The
 * companion converts between dotted strings, Int addresses and InetAddress.
 */
package com.qcloud.qvb.liveaccelerator

import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer

class IpPacketBuffer(m_Data: ByteBuffer) {
    val buffer = m_Data
    /**
     * Always 0, so every field offset equals its position in the header.
     */
    val offset = 0

    var checksum: Short
        get() = buffer.getShort(offset + 10)
        set(value) {
            buffer.putShort(offset + 10, value)
        }

    var destinationAddress : Int
        get() = buffer.getInt(offset + 16)
        set(value) {
            buffer.putInt(offset + 16, value)
        }

    var sourceAddress : Int
        get() = buffer.getInt(offset + 12)
        set(value) {
            buffer.putInt(offset + 12, value)
        }

    var totalLength : Int
        get() = buffer.getShort(offset + 2).toInt()  and 0xFFFF
        set(value) {
            buffer.putShort(offset + 2, value.toShort())
        }


    val headerLength : Int
        get() = ((buffer.get(offset + 0).toInt()   and 0xF) * 4)



    val protocol : Byte
        get() = buffer.get(offset + 9)

    /**
     * Leaves protocol, checksum and addresses untouched, so callers set those afterwards; the
     * length is reset to 0 and must be written once the payload size is known.
     */
    fun initHeader() {
        // IP version 4, IP Header length 0x45 (20 bytes)
        buffer.put(offset + 0, 0x45.toByte())


        // Differentiated Services Codepoint (DSCP) | Explicit Congestion Notification (ECN)
        buffer.put(offset + 1, 0.toByte())


        // Total Length
        totalLength = 0

        // Identification
        buffer.putShort(offset + 4, 0.toShort())


        // Flags | Fragment Offset
        val positionFragmentOffset = offset + 6
        buffer.putShort(positionFragmentOffset, 0.toShort())


        // Time to live
        buffer.put(offset + 8, 64.toByte())
    }

    fun setProtocolUdp() {
        buffer.put(offset + 9, 17.toByte()) // UDP
    }

    override fun toString(): String {
        return String.format(
            "%s->%s Pro=%s,HLen=%d",
            intToIpString(sourceAddress),
            intToIpString(destinationAddress),
                    protocol,
                    headerLength)
    }

    companion object {
        fun parseIpv4(ip: String): Int {
            val parts = ip.split(".")
            return (parts[0].toInt() shl 24) or (parts[1].toInt() shl 16) or (parts[2].toInt() shl 8) or parts[3].toInt()
        }

        /**
         * Returns null, after printing the stack trace, if InetAddress rejects the bytes.
         */
        fun intToInetAddress(address: Int): InetAddress? {
            val ipByte = ByteArray(4)
            ipByte[0] = (address shr 24).toByte()
            ipByte[1] = (address shr 16).toByte()
            ipByte[2] = (address shr 8).toByte()
            ipByte[3] = address.toByte()
            return try {
                InetAddress.getByAddress(ipByte)
            } catch (e: UnknownHostException) {
                e.printStackTrace()
                null
            }
        }

        fun intToIpString(address: Int): String {
            val part1 = (address shr 24) and 0xFF
            val part2 = (address shr 16) and 0xFF
            val part3 = (address shr 8) and 0xFF
            val part4 = address and 0xFF
            return String.format("%s.%s.%s.%s", part1, part2, part3, part4)
        }
    }
}
