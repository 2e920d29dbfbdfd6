/*
 * Gathers file-level helpers exposed to Java as AcceleratorUtils: an HTTPS lookup that picks a
 * schedule address for a stream, big-endian reads and writes on byte arrays, MD5 and HMAC digests,
 * and SharedPreferences access for cached app lists. The packet helpers work as a chain:
 * onesComplementSum feeds fixChecksums. fixChecksums zeroes each checksum field, sums and folds
 * the bytes, then writes the complement back in place through IpPacket and TcpHeader.
 */
@file:JvmName("AcceleratorUtils")

package com.qcloud.qvb.liveaccelerator

import android.content.Context
import android.util.Base64
import androidx.core.util.PatternsCompat
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.experimental.inv
import org.json.JSONObject

/**
 * Returns the first list entry that matches the IP address pattern, as "ip:3570". It returns an
 * empty string on a non-200 reply, on any exception, on unparsable JSON or when no entry matches;
 * exceptions are logged, not thrown.
 */
internal fun queryScheduleIp(streamUrl: String): String {
    var result = ""
    try {
        val url = URL("https://tcdns.myqcloud.com/queryip")
        val connection = url.openConnection() as HttpsURLConnection
        val sc = SSLContext.getDefault()
        connection.sslSocketFactory = sc.socketFactory
        // Connect and read each time out after 5000 ms, and the call blocks its thread while it
        // waits.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000

        connection.addRequestProperty("forward_stream", streamUrl)
        connection.addRequestProperty("request_type", "4")
        connection.addRequestProperty("module","rtmptunnel")
        connection.addRequestProperty("expect_dest", "oc")

        val responseCode = connection.responseCode

        if (responseCode != HttpURLConnection.HTTP_OK) {
            AcceleratorLog.warn("tcdns","Request failed with response code $responseCode")
        } else {
            val inputStream = connection.getInputStream()

            val response = inputStream.bufferedReader().readText()

            AcceleratorLog.debug("tcdns", response)
            try {
                val jsonObject = JSONObject(response)

                // Expects a body shaped like {"content":{"list":[{"ip":...}]}}; a missing key
                // throws into the inner catch and leaves result empty.
                val contentObject = jsonObject.getJSONObject("content")
                val ipList = contentObject.getJSONArray("list")

                for (i in 0 until ipList.length()) {
                    val ip = ipList.getJSONObject(i).getString("ip")
                    if (PatternsCompat.IP_ADDRESS.matcher(ip).matches()) {
                        result = ip+":"+3570
                        break
                    }
                }

            } catch (e: Exception) {
                AcceleratorLog.info("tcdns","parsing json e:$e")
            }
        }

        connection.disconnect()
    } catch (e: Exception) {
        AcceleratorLog.info("tcdns","tcdns exception e:$e")
    }
    AcceleratorLog.info("tcdns", "schedule result:$result")
    return result
}

/**
 * Reads two bytes at pos as a big-endian unsigned value, so 0x01,0x02 gives 258; pos+1 must lie
 * inside the array.
 */
internal fun ByteArray.readUnsignedShort(pos: Int): Int {
    return ((this[pos].toUByte() and 0xFFu).toInt() shl 8) or (this[pos + 1].toUByte() and 0xFFu).toInt()
}

/**
 * Big-endian 32-bit read: 0xC0,0xA8,0x00,0x01 gives 0xC0A80001, which is negative as an Int
 * because the top bit is set.
 */
internal fun ByteArray.readInt(pos: Int): Int {
    return ((this[pos].toUByte() and 0xFFu).toInt() shl 24) or
        ((this[pos + 1].toUByte() and 0xFFu).toInt() shl 16) or
        ((this[pos + 2].toUByte() and 0xFFu).toInt() shl 8) or
        (this[pos + 3].toUByte() and 0xFFu).toInt()
}

// Builds a pattern from the hex form of each character's bytes; '*' becomes a wildcard
internal fun percentEncode(str: String): Regex {
    // assume UTF-8
    val encoded = str.map { char ->
        if (char == '*') {
            ".*"
        } else {
            // Each non-wildcard character becomes the uppercase hex of its encoded bytes, so "a*"
            // yields the pattern "61.*"; a limit of -1 means nothing is truncated.
            char.toString().toByteArray().joinToString("", transform = HexByteFormatter, limit = -1)
        }
    }.joinToString((""))

    return Regex(encoded)
}

internal fun Context.getSupportedAppsTime(): Long {
    // All the cache helpers share the private "liveaccelerator" preferences file. The setters use
    // apply(), which updates memory at once and writes to disk in the background.
    val sharedPreferences = getSharedPreferences("liveaccelerator", Context.MODE_PRIVATE)
    // 0 means no time was ever stored.
    return sharedPreferences.getLong("supportedAppsTime", 0)
}

internal fun Context.getSupportedApps(): String? {
    val sharedPreferences = getSharedPreferences("liveaccelerator", Context.MODE_PRIVATE)
    return sharedPreferences.getString("supportedApps", null)
}

internal fun Context.getRecentApps(): List<String> {
    val sharedPreferences = getSharedPreferences("liveaccelerator", Context.MODE_PRIVATE)
    val recentApps = sharedPreferences.getString("recentApps", null)

    // setRecentApps stores the list as a JSON string array. An absent key gives an empty list,
    // while malformed JSON makes decodeFromString throw.
    return if (recentApps == null) listOf()
    else Json.decodeFromString<List<String>>(recentApps)
}

internal fun Context.setSupportedAppsTime(timestamp: Long) {
    val sharedPreferences = getSharedPreferences("liveaccelerator", Context.MODE_PRIVATE)
    sharedPreferences.edit().putLong("supportedAppsTime", timestamp).apply()
}

internal fun Context.setSupportedApps(value: String) {
    val sharedPreferences = getSharedPreferences("liveaccelerator", Context.MODE_PRIVATE)
    sharedPreferences.edit().putString("supportedApps", value).apply()
}

internal fun Context.setRecentApps(list: List<String>) {
    val sharedPreferences = getSharedPreferences("liveaccelerator", Context.MODE_PRIVATE)
    val data = Json.encodeToString(list)

    sharedPreferences.edit().putString("recentApps", data).apply()
}

/**
 * Adds the bytes as big-endian 16-bit words without folding carries, so the Long can exceed
 * 0xFFFF. An odd trailing byte is padded with a zero low byte: 0x12,0x34,0x56 sums to 0x1234 +
 * 0x5600 = 0x6834.
 */
internal fun onesComplementSum(buf: ByteArray, offset: Int, length: Int): Long {
    var sum = 0L
    var i = offset
    var len = length

    while (len > 1) {
        val word = (buf[i].toInt() and 0xff shl 8) + (buf[i + 1].toInt() and 0xff)
        sum += word.toShort().toInt() and 0xffff
        i += 2
        len -= 2
    }

    if (len > 0) {
        // Take care of left over unpaired byte
        sum += (buf[i].toInt() and 0xff shl 8).toLong()
    }

    return sum
}

internal fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    // BigInteger drops leading zero bytes, so padStart restores the full 32 lowercase hex digits.
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}

/**
 * Signs the string's bytes with HMAC-SHA256 under a key fixed in this function and returns the
 * 32-byte tag as Base64 with no line breaks.
 */
internal fun hmacSha256(data: String): String {
    val key = "HMAC_KEY_PLACEHOLDER"
    val keySpec = SecretKeySpec(key.toByteArray(), "HmacSHA256")
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(keySpec)
    val result = mac.doFinal(data.toByteArray())
    return Base64.encodeToString(result, Base64.NO_WRAP)
}

internal fun fixChecksums(ipPacket: IpPacket, tcpPacket: TcpHeader) {
    // Zeroing the field first keeps the old checksum out of the sum; the header sum covers only
    // headerLength bytes.
    ipPacket.setChecksum(ByteArray(2))

    var ipsum = onesComplementSum(ipPacket.data, 0, ipPacket.headerLength)

    // Fold 32-bit sum to 16 bits
    while(ipsum shr 16 > 0) {
        // Folding adds the carries back in: 0x12345 becomes 0x2345 + 0x1 = 0x2346, and its
        // complement 0xDCB9 is what gets stored.
        ipsum = (ipsum and 0xFFFF) + (ipsum shr 16)
    }

    val check = ipsum.toShort().inv().toInt() and 0xffff
    ipPacket.setChecksum(byteArrayOf((check shr 8).toByte(), check.toByte()))

    // TCP
    val length = ipPacket.payloadLength

    // Calculate pseudo-header checksum
    var sum = onesComplementSum(ipPacket.data, 12, 8) + ipPacket.protocol + (length.toLong() and 0xFFFFFFFF)
    // Cleared before the segment is summed from tcpPacket.offset over length bytes, so a stale
    // checksum cannot enter that sum.
    tcpPacket.setChecksum(ByteArray(2))

    // Add payload
    sum += onesComplementSum(ipPacket.data, tcpPacket.offset, length)

    // Fold 32-bit sum to 16 bits
    while(sum shr 16 > 0) {
        sum = (sum and 0xFFFF) + (sum shr 16)
    }

    val tcpCheck = sum.toShort().inv()
    tcpPacket.setChecksum(byteArrayOf((tcpCheck.toInt() shr 8).toByte(), tcpCheck.toByte()))
}

internal fun ByteArray.putUInt16(pos: Int, value: Short) {
    // Writes value big-endian, with the high byte at pos and the low byte at pos+1.
    this[pos] = ((0xffff and value.toInt()) ushr 8).toUByte().toByte()
    this[pos+1] = value.toByte()
}

/**
 * Writes four bytes big-endian, most significant first, so readInt reads back the same value.
 */
internal fun ByteArray.putUInt(pos: Int, value: Int) {
    this[pos] = (value ushr 24).toUByte().toByte()
    this[pos + 1] = (value ushr 16).toUByte().toByte()
    this[pos + 2] = (value ushr 8).toUByte().toByte()
    this[pos + 3] = value.toUByte().toByte()
}

@JvmName("intToBytes")
fun UInt.toBytes(): ByteArray {
    return ByteBuffer.allocate(UInt.SIZE_BYTES).putInt(this.toInt()).array()
}
