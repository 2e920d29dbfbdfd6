/*
 * Inspects the first TLS handshake record a tunnel receives and matches its hex text against a
 * list of patterns to decide whether the stream is RTMPS. The result is reported through
 * CheckCallback. Until beginReceive runs, incoming bytes are gathered in a pending buffer, and
 * beginReceive then forwards that backlog to the brother tunnel. setCallback must be called before
 * the first handshake arrives, because the check is marked done even when no callback is set.
 */
package com.qcloud.qvb.liveaccelerator

import java.nio.ByteBuffer
import java.nio.channels.Selector
import java.nio.channels.SocketChannel

class SslTunnel(
    innerChannel: SocketChannel,
    selector: Selector,
    var regexs: Sequence<String>
) : Tunnel(innerChannel, selector) {
    interface CheckCallback {
        fun onCheckDone(tunnel: SslTunnel, rtmps: Boolean)
    }

    /**
     * Kept flipped and ready to read, holding every byte that arrived before the tunnel started.
     */
    private var pendingBuffer: ByteBuffer? = null
    private var callback: CheckCallback? = null
    /**
     * Set after the first qualifying packet, so later packets skip the pattern check.
     */
    private var checked = false
    private var rtmpsMatched = false
    private var started = false

    override fun isStarted(): Boolean {
        return started
    }

    fun setCallback(callback: CheckCallback) {
        this.callback = callback
    }

    override fun onReceived(buffer: ByteBuffer) {
        // 0x16 is the TLS handshake record type. A packet that is shorter than 5 bytes or of
        // another type leaves checked false, so the check waits for a later packet.
        if (!checked && buffer.remaining() >= 5 && buffer[buffer.position()] == 0x16.toByte()) {
            try {
                // check ssl handshake record
                // rtmps match regex
                for (regex in regexs) {
                    val pattern = percentEncode(regex)
                    var input = ""
                    // The duplicate has its own position, so building the hex text leaves the
                    // buffer unread for the pending copy below; for example, bytes 0x16 0x03
                    // become "1603".
                    buffer.duplicate().apply {
                        val stringBuilder = StringBuilder()
                        while (hasRemaining()) {
                            stringBuilder.append(String.format("%02X", get().toInt() and 0xff))
                        }
                        input = stringBuilder.toString()
                    }
                    // Regex.matches needs the whole hex string to match, so a pattern must cover
                    // every byte of the packet, not only a fragment.
                    if (pattern.matches(input)) {
                        rtmpsMatched = true
                        AcceleratorLog.info("SSLTunnel", "checkIfRtmps match, find:${
                                hexToBytes(
                                    percentEncode(regex).findAll(input).map { it.value }
                                        .joinToString("00"))}")
                        break
                    } else {
                        AcceleratorLog.verbose("SSLTunnel", "checkIfRtmps not match $regex")
                    }
                }
            } catch (e: Exception) {
                AcceleratorLog.warn("SSLTunnel", "checkIfRtmps err $e}")
            } finally {
                // Runs even when matching throws; in that case it reports true only if a match was
                // already recorded.
                callback?.onCheckDone(this, rtmpsMatched)
            }
            checked = true
        }
        // Until beginReceive runs, the data is held back. A later packet is added after the held
        // copy.
        if (!started && buffer.hasRemaining()) {
            AcceleratorLog.debug(
                "SSLTunnel",
                "afterReceived $this brother tunnel ${brotherTunnel()} has remain ${buffer.remaining()}, save it"
            )
            val held = pendingBuffer
            // The held buffer is sized to fit what it already holds and the new packet.
            pendingBuffer = ByteBuffer.allocate((held?.remaining() ?: 0) + buffer.remaining())
            held?.let { pendingBuffer?.put(it) }
            pendingBuffer?.put(buffer)
            pendingBuffer?.flip()
        }
    }

    override fun onWritten(buffer: ByteBuffer) {
    }

    override fun onConnected(buffer: ByteBuffer) {
        onTunnelEstablished()
        AcceleratorLog.verbose("SSLTunnel", "established tunnel")
    }

    override fun beginReceive() {
        super.beginReceive()
        started = true
        if (pendingBuffer != null) {
            try {
                AcceleratorLog.debug(
                    "SSLTunnel",
                    "beginReceive $this brother tunnel ${brotherTunnel()} has remain" +
                            "$pendingBuffer try write"
                )
                // pendingBuffer is not cleared after this write attempt.
                brotherTunnel()?.writeBuffer(pendingBuffer!!, true)
            } catch (e: Exception) {
                AcceleratorLog.error(
                    "SSLTunnel",
                    "brother tunnel ${brotherTunnel()} write error with $e"
                )
            }
        } else {
            AcceleratorLog.debug(
                "SSLTunnel",
                "beginReceive $this brother tunnel ${brotherTunnel()} no remain no write"
            )
        }
    }

    /**
     * Only drops the callback; the buffered data and flags stay as they are.
     */
    override fun release() {
        callback = null
    }

    companion object {
        // Turns every two hex digits into one character.
        fun hexToBytes(hex: String): String {
            var bytes = ""
            // Expects an even-length string; "4869" gives "Hi", and the "00" joiners used in the
            // log become NUL characters.
            for (i in hex.indices step 2) {
                bytes += hex.substring(i, i + 2).toInt(16).toChar()
            }
            return bytes
        }
    }
}
