/*
 * Maps IPv4 addresses, held as ints, to the domain names that resolved to them, built by parsing
 * DNS response packets. parseResponse walks the header, question and answer sections. Each CNAME
 * answer goes into cnameMap, and each A answer records a chain of names from the outermost alias
 * down to the address owner by following cnameMap, so a CNAME must already be parsed, from this or
 * an earlier response. Lookups by IP then test that chain against a pattern or return it.
 */
package com.qcloud.qvb.liveaccelerator

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class DnsCache {
    /**
     * One cached resolution: resolveChain runs from the outermost alias to the name that owned the
     * A record, and timestamp comes from System.nanoTime, so it can only order records within one
     * process run.
     */
    class DnsRecord(
        @Suppress("unused") val queryDomain: String,
        val resolveChain: List<String>,  // all domains in the CNAME chain
        val timestamp: Long
    ) {
        /**
         * Returns true as soon as any name in the chain matches. Any exception while building or
         * matching the pattern is logged and counts as no match.
         */
        fun matches(regex: String): Boolean {
            try {
                for (d in resolveChain) {
                    if (percentEncode(regex).matches(d.toByteArray().joinToString("", transform = HexByteFormatter))) { // rules match the hex form, as percentEncode builds them
                        return true
                    }
                }
            } catch (err: Exception) {
                TunnelLog.warn("tcp-proxy", "ip domain check err $err")
            }
            return false
        }
    }

    /**
     * Keyed by the A record's IPv4 address as a signed int. A later answer for the same address
     * replaces the earlier record.
     */
    private val records = ConcurrentHashMap<Int, DnsRecord>()
    private val cnameMap = ConcurrentHashMap<String, String>()  // canonical name -> alias

    fun parseResponse(packet: ByteBuffer) {
        // Start of the DNS message, needed because compression pointers are offsets from here.
        val originalPos = packet.position()

        packet.short  // id
        packet.short  // flags

        val qdCount = packet.short.toInt()
        val anCount = packet.short.toInt()
        packet.short  // nscount
        packet.short  // arcount

        var queryDomain = ""
        repeat(qdCount) {
            queryDomain = readDomainName(packet, originalPos)
            packet.short  // qtype
            packet.short  // qclass
        }

        repeat(anCount) {
            var domain = readDomainName(packet, originalPos)
            val type = packet.short.toInt() and 0xFFFF
            packet.short  // class
            packet.int    // ttl
            val rdLength = packet.short.toInt()

            if (type == 1) {  // A record
                val ip = packet.int
                TunnelLog.verbose("dns", "A record $domain -> ${IpPacketBuffer.intToIpString(ip)} int:$ip")

                val chain = mutableListOf<String>()
                val visited = mutableSetOf<String>()
                // Follows alias links from the answer's owner name, and visited stops a CNAME
                // loop. Example: CNAME a.com -> b.net, then A b.net gives [b.net, a.com], which is
                // reversed to [a.com, b.net].
                while (domain.isNotEmpty() && visited.add(domain)) {
                    chain.add(domain)
                    domain = cnameMap[domain] ?: break
                }
                val resolvedChain = chain.reversed().toList()

                val record = DnsRecord(queryDomain, resolvedChain, System.nanoTime())
                records[ip] = record

                // Trimming runs only when the count lands on a multiple of 500 above 1500, e.g. at
                // 2000. It keeps the last 1000 entries in EntryValueComparator order.
                if (records.size % 500 == 0 && records.size > 1500) {
                    // 超过 1500 条时清理，仅保留 1000 条记录
                    if (records.size > 1500) {
                        val sortedEntries = records.entries.sortedWith(EntryValueComparator<Any>())
                        val entriesToKeep = 1000
                        val recordsToRemove = sortedEntries.take(sortedEntries.size - entriesToKeep)

                        // 收集保留记录的链，用于级联清理 cnameMap
                        val keptChains = sortedEntries.takeLast(entriesToKeep).flatMap { it.value.resolveChain }.toSet()
                        // Drops every alias link whose canonical name is not in a kept chain,
                        // before the records themselves are removed.
                        cnameMap.keys.removeIf { it !in keptChains }

                        // 移除多余记录
                        recordsToRemove.forEach { records.remove(it.key) }

                        TunnelLog.verbose("DNS", "Removed ${recordsToRemove.size} records, ${cnameMap.size} CNAMEs remain")
                    }
                }
            } else if (type == 5) {  // CNAME
                val cname = readDomainName(packet, originalPos)
                TunnelLog.verbose("dns", "CNAME $domain -> $cname")
                cnameMap.put(cname, domain)
            } else {
                packet.position(packet.position() + rdLength)
            }
        }
    }

    fun matchesDomain(pattern: String, ip: Int): Boolean {
        return records[ip]?.matches(pattern) ?: false
    }

    fun getDomainChain(ip: Int): List<String> {
        return records[ip]?.resolveChain ?: emptyList()
    }

    companion object {
        private fun readDomainName(buffer: ByteBuffer, messageStart: Int): String {
            val sb = StringBuilder()
            appendName(sb, buffer, messageStart)
            if (sb.isNotEmpty()) sb.deleteCharAt(sb.length - 1)
            return sb.toString()
        }

        private fun appendName(sb: StringBuilder, buffer: ByteBuffer, messageStart: Int) {
            while (buffer.hasRemaining()) {
                val len = buffer.get().toInt() and 0xFF
                if (len <= 0) {
                    break
                }
                if ((len and 0xC0) == 0xC0) {
                    // compression pointer: continue reading the name at the given offset,
                    // which must lie before the pointer itself
                    if (!buffer.hasRemaining()) return
                    val pointerPos = buffer.position() - 1
                    // The low six bits of the first byte and the next byte form a 14-bit offset.
                    // For example, 0xC0 0x0C points 12 bytes into the message, just past the
                    // header.
                    val offset = ((len and 0x3F) shl 8) or (buffer.get().toInt() and 0xFF)
                    val jumpTo = messageStart + offset
                    if (jumpTo >= pointerPos || jumpTo >= buffer.limit()) return
                    // A duplicate keeps the caller's position just past the two pointer bytes,
                    // where the record continues.
                    val newBuffer = buffer.duplicate()
                    newBuffer.position(jumpTo)
                    appendName(sb, newBuffer, messageStart)
                    return
                } else {
                    var l = len
                    while (l > 0 && buffer.hasRemaining()) {
                        sb.append(buffer.get().toInt().toChar())
                        l--
                    }
                    sb.append('.')
                }
            }
        }
    }
}
