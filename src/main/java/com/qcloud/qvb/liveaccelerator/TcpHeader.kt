/*
 * Reads and writes the fields of a TCP header stored in a byte array at a given offset. It follows
 * the standard TCP layout: ports at bytes 0 and 2, sequence and acknowledgment numbers at 4 and 8,
 * flags at 12 and 13, and the checksum at 16. Setters change the caller's array in place.
 */
package com.qcloud.qvb.liveaccelerator

class TcpHeader(// Buffer from which we read and write values.
    p: ByteArray, // Offset within the buffer of the header.
    val offset: Int
) {
    private var data: ByteArray = p

    /**
     * The value read is narrowed to its low 16 bits before becoming unsigned.
     */
    val srcPort: UShort
        get() = data.readUnsignedShort(offset + 0).toShort().toUShort()
    val dstPort: UShort
        get() = data.readUnsignedShort(offset + 2).toShort().toUShort()
    fun setDstPort(port: Short) {
        data.putUInt16(offset + 2, port)
    }

    fun setSrcPort(port: Short) {
        data.putUInt16(offset + 0, port)
    }
    val checksum: Int
        get() = data.readUnsignedShort(offset + 16)
    /**
     * Copies only the first two bytes of sum, in the given order, so sum needs at least two bytes.
     */
    fun setChecksum(sum: ByteArray) {
        data[offset + 16] = sum[0]
        data[offset + 16 + 1] = sum[1]
    }
    /**
     * Builds a nine-bit value: byte 13 gives the low eight flags and the low bit of byte 12
     * becomes bit 8 (NS). For example, 0x01 and 0x12 give 0x112, which is SYN, ACK and NS.
     */
    val flags: Int
        get() = ((data[offset + 13].toUInt() and 0xFFu) or
                ((data[offset + 12].toUInt() and 0x1u) shl 8)).toInt()

    /**
     * The ports and the sequence:ack numbers are joined into the format text after nine %s slots,
     * and each slot is filled with a flag name or an empty string.
     */
    override fun toString(): String {
        return String.format(
            "%s%s%s%s%s%s%s%s%s "
                    + srcPort.toString() + "->" + dstPort.toString() + " "
                    + data.readInt(offset + 4).toString() + ":" + data.readInt(
                offset + 8
            ).toString(),
            if ((flags and 0x2) == 0x2) "SYN " else "",
            if ((flags and 0x10) == 0x10) "ACK " else "",
            if ((flags and 0x1) == 0x1) "FIN " else "",
            if ((flags and 0x20) == 0x20) "URG " else "",
            if ((flags and 0x8) == 0x8) "PUH " else "",
            if ((flags and 0x40) == 0x40) "ECE " else "",
            if ((flags and 0x4) == 0x4) "RST " else "",
            if ((flags and 0x80) == 0x80) "EWR " else "",
            if ((flags and 0x100) == 0x100) "NS " else ""
        )
    }

    companion object
}
