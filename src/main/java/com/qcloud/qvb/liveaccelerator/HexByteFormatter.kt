package com.qcloud.qvb.liveaccelerator

/**
 * A formatter for converting a byte into its hexadecimal string representation.
 * The hex string is formatted to be at least 2 characters long, padding with a zero if necessary.
 */
internal object HexByteFormatter : Function1<Byte, String> {
    /**
     * Masking with 0xFF keeps negative bytes positive, so -1 prints "FF" rather than a
     * sign-extended value.
     */
    override fun invoke(byte: Byte): String {
        return String.format("%02X", byte.toInt() and 0xFF)
    }
}
