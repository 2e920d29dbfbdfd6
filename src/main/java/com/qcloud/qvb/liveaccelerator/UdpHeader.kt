/*
 * Reads and writes UDP header fields in a packet buffer at offset, which defaults to 20, just past
 * an IPv4 header without options. It also recomputes the IPv4 header and UDP checksums in place,
 * which requires array-backed buffers.
 */
package com.qcloud.qvb.liveaccelerator

import java.nio.ByteBuffer

class UdpHeader(var m_Data: ByteBuffer) {

    var offset = 20

    var srcPort: Short
        get() = m_Data.getShort(offset + 0)
        set(port) {
            m_Data.putShort(offset + 0, port)
        }

    var dstPort: Short
        get() = m_Data.getShort(offset + 2)
        set(port) {
            m_Data.putShort(offset + 2, port)
        }

    fun setLength(value: Int) {
        m_Data.putShort(offset + 4, value.toShort())
    }

    var checksum: Short
        get() = m_Data.getShort(offset + 6)
        set(value) {
            m_Data.putShort(offset + 6, value)
        }

    override fun toString(): String {
        return String.format("%d->%d", srcPort, dstPort)
    }

    companion object {
        /**
         * Adds big-endian 16-bit words without folding. An odd last byte counts as the high byte,
         * so 12 34 56 sums to 0x1234 + 0x5600.
         */
        private fun sumWords(buf: ByteArray, off: Int, len: Int): Long {
            var sum = 0L
            var i = off
            var remaining = len
            while (remaining > 1) {
                sum += (((buf[i].toInt() and 0xFF) shl 8) or (buf[i + 1].toInt() and 0xFF)).toShort().toInt() and 0xFFFF
                i += 2
                remaining -= 2
            }
            if (remaining > 0) sum += (buf[i].toInt() and 0xFF) shl 8
            return sum
        }

        fun updateChecksums(ipHeader: IpPacketBuffer, udpHeader: UdpHeader) {
            // Zeroed first so the old checksum does not enter the sum.
            ipHeader.checksum = 0

            var sum: Long = sumWords(ipHeader.buffer.array(), ipHeader.offset, ipHeader.headerLength)

            // Folds carries back in, e.g. 0x23456 becomes 0x3456 + 2 = 0x3458. The one's
            // complement of the result is the checksum.
            while (sum shr 16 > 0) {
                sum = (sum and 0xFFFF) + (sum shr 16)
            }

            ipHeader.checksum = sum.inv().toShort()

            val udpLength = ipHeader.totalLength - ipHeader.headerLength
            if (udpLength < 0) return

            val bu = ipHeader.buffer.array()
            // Pseudo-header: the source and destination addresses at IP offset 12, the protocol
            // and the UDP length.
            var sum2: Long = (sumWords(bu, ipHeader.offset + 12, 8) + (ipHeader.protocol.toInt() and 0xFF)
                    + udpLength)

            udpHeader.checksum = 0
            sum2 += sumWords(udpHeader.m_Data.array(), udpHeader.offset, udpLength)

            while (sum2 shr 16 > 0) {
                sum2 = (sum2 and 0xFFFF) + (sum2 shr 16)
            }

            udpHeader.checksum = sum2.inv().toShort()
        }
    }
}
