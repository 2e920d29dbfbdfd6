package com.qcloud.qvb.liveaccelerator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

// In the Robolectric sandbox like every other test: TunnelLog's native libraries load in one class loader.
@RunWith(RobolectricTestRunner::class)
class DnsCacheTest {
    /** A DNS reply behind the 28 bytes of IPv4 and UDP header, positioned as UDPProxy hands it over. */
    private fun reply(vararg answers: ByteArray, question: ByteArray = name("live.example.com")): ByteBuffer {
        val out = ByteArrayOutputStream()
        out.write(ByteArray(28))
        // The 12-byte DNS header: an id, flags, one question, answers.size answers, and no
        // authority or additional records.
        out.write(byteArrayOf(0x12, 0x34, 0x81.toByte(), 0x80.toByte(), 0, 1, 0, answers.size.toByte(), 0, 0, 0, 0))
        out.write(question)
        // Question type A, class IN.
        out.write(byteArrayOf(0, 1, 0, 1))
        answers.forEach { out.write(it) }
        // Positioned past the 28 header bytes, so parsing starts at the DNS header.
        return ByteBuffer.wrap(out.toByteArray()).position(28) as ByteBuffer
    }

    private fun name(domain: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Each label is prefixed by its length, which must fit in one byte.
        domain.split('.').forEach { out.write(it.length); out.write(it.toByteArray()) }
        out.write(0)
        return out.toByteArray()
    }

    private fun record(owner: ByteArray, type: Int, data: ByteArray): ByteArray =
        owner + byteArrayOf(0, type.toByte(), 0, 1, 0, 0, 0, 60, 0, data.size.toByte()) + data

    private val ip = IpPacketBuffer.parseIpv4("203.0.113.7")
    private val address = byteArrayOf(203.toByte(), 0, 113, 7)

    @Test
    fun cnameChainAndARecordAnswerForTheAddress() {
        val dns = DnsCache()
        // live.example.com CNAME (pointer to the question name) -> edge.cdn.example, then its A record
        dns.parseResponse(reply(
            record(byteArrayOf(0xC0.toByte(), 12), 5, name("edge.cdn.example")),
            record(name("edge.cdn.example"), 1, address)
        ))
        assertEquals(listOf("live.example.com", "edge.cdn.example"), dns.getDomainChain(ip))
        assertTrue(dns.matchesDomain("*live.example.com", ip))
        assertTrue(dns.matchesDomain("*.cdn.example", ip))
        assertFalse(dns.matchesDomain("*other.example", ip))
        // A different address has no chain, so it matches nothing.
        assertFalse(dns.matchesDomain("*live.example.com", IpPacketBuffer.parseIpv4("203.0.113.8")))
    }

    @Test
    fun pointersForwardOrPastTheEndNeitherHangNorThrow() {
        val dns = DnsCache()
        // the question's name points forward to itself, the answer's past the end of the message
        dns.parseResponse(reply(
            record(byteArrayOf(0xC0.toByte(), 0x7F), 1, address),
            question = byteArrayOf(0xC0.toByte(), 12)
        ))
        // A forward pointer into the answer's own fields: the answer starts at offset 34, that is
        // 12 header + 18 name + 4 type and class bytes.
        dns.parseResponse(reply(record(byteArrayOf(0xC0.toByte(), 40), 1, address)))
        // Neither reply teaches any name for the address.
        assertEquals(emptyList<String>(), dns.getDomainChain(ip))
    }
}
