package com.qcloud.qvb.liveaccelerator

import java.nio.ByteBuffer

/**
 * Checks a packet header: at least 20 bytes, type 1 in the first two bytes, and a fixed value at
 * offset 4.
 */
object PacketValidator {

    fun isValidPacket(buffer: ByteBuffer): Boolean {
        if (buffer.remaining() < 20) {
            return false
        }
        // message type in the first two bytes must be 1
        val messageType = buffer.getShort(0).toInt() and 0xFFFF
        if (messageType != 1) {
            return false
        }

        // fixed magic value at offset 4
        return buffer.getInt(4) == 0x2112A442
    }

}
