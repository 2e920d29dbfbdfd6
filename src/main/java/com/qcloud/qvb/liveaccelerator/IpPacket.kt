/*
 * Views an IPv4 header stored in a byte array, reading and writing fields in place at their fixed
 * offsets. It neither copies the array nor checks bounds, so changes made through the setters and
 * setChecksum show up in the caller's array.
 */
package com.qcloud.qvb.liveaccelerator

import kotlin.experimental.and

internal class IpPacket(raw: ByteArray) {

    /*
    0                   1                   2                   3
    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    |Version|  IHL  |Type of Service|          Total Length         |
    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    |         Identification        |Flags|      Fragment Offset    |
    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    |  Time to Live |    Protocol   |         Header Checksum       |
    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    |                       Source Address                          |
    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    |                    Destination Address                        |
*/

    val data: ByteArray = raw
    /**
     * Total length at bytes 2-3 minus the header: 60 - 20 = 40 bytes of segment, the length
     * fixChecksums sums.
     */
    val payloadLength: Int
        get() = (data.readUnsignedShort(2) - headerLength).toUInt().toInt()

    /**
     * IHL counts 32-bit words, so 0x45 gives 5 * 4 = 20 bytes.
     */
    val headerLength: Int
        get() = ((data[0] and 0xF).toUByte() * 4u).toInt()

    val protocol: Byte
        get() = data[9]

    val checksum : Int
        get() = data.readUnsignedShort(10)

    /**
     * sum must hold at least two bytes, high byte first.
     */
    fun setChecksum(sum: ByteArray) {
        data[10] = sum[0];
        data[11] = sum[1];
    }

    var sourceAddress : Int
        get() = data.readInt(12)
        set(value) {
            data.putUInt(12, value)
        }

    var destinationAddress : Int
        get() = data.readInt(16)
        set(value) {
            data.putUInt(16, value)
        }

    companion object {
    }
}
