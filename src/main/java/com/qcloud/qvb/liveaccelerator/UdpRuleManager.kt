/*
 * Keeps a list of byte patterns fetched over HTTPS and tests UDP payloads against them. fetchRules
 * replaces the list after a successful response, and matchesUdpRule consumes the buffer's
 * remaining bytes and returns true at the first matching rule. A rule beginning with "^" must
 * match the start of the payload; any other rule may occur anywhere in it and is found with a KMP
 * search.
 */
package com.qcloud.qvb.liveaccelerator

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

class UdpRuleManager {
    /**
     * Holds each rule as the bytes of its response line, in response order, which is the order
     * matchesUdpRule tries them.
     */
    private val rules: MutableList<ByteArray> = ArrayList()
    /**
     * Each non-empty line of the response becomes one rule, in place of those held before. Any
     * failure is logged, and the rules already held are kept.
     */
    fun fetchRules() {
        try {
            val url = URL("https://rules.example/LiveAccelerator/v2/udprule")
            val connection: HttpsURLConnection = url.openConnection() as HttpsURLConnection
            val context = SSLContext.getDefault()
            connection.sslSocketFactory = context.socketFactory
            connection.connectTimeout = 5 * 1000
            connection.readTimeout = 5 * 1000
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val data = connection.inputStream.bufferedReader().readText()
                TunnelLog.debug("fetchUDPProxyRule", data)
                // For example, a body "^ABC\n\nXYZ" yields two rules, "^ABC" and "XYZ"; the empty
                // middle line is dropped below.
                val entries = data.split("\n")
                rules.clear()
                for (entry in entries) {
                    if (entry.isNotEmpty()) {
                        rules.add(entry.toByteArray())
                    }
                }
            } else {
                TunnelLog.warn("fetchUDPProxyRule", "Request failed with response code ${connection.responseCode}")
            }
            connection.disconnect()
        } catch (e: Exception) {
            TunnelLog.info("fetchUDPProxyRule", "fetchRule exception e:$e")
        }
        TunnelLog.info("fetchUDPProxyRule", "fetchRule updated, rules count:${rules.size}")
    }

    /**
     * Reads all remaining bytes, so the buffer's position ends at its limit whether or not a rule
     * matches; callers needing the payload again must rewind it.
     */
    fun matchesUdpRule(buffer: ByteBuffer): Boolean {
        val size = buffer.remaining()
        var dataBytes = ByteArray(size)
        buffer.get(dataBytes)

        for (i in rules.withIndex()) {
            val data = i.value
            // try match "^xxx"
            var prefixMatch = true
            // Tests whether the rule starts with "^"; fetchRules stores only non-empty rules, so
            // the first byte always exists.
            if ("^".toByteArray().size <= data.size) {
                for (j in "^".toByteArray().indices) if (data[j] != "^".toByteArray()[j]) {
                    prefixMatch = false
                    break
                }
            } else prefixMatch = false
            if (prefixMatch) {
                // begin with ^
                val protocol = data.drop(1).toByteArray()
                if (protocol.size <= dataBytes.size) {
                    var match = true
                    for (j in protocol.indices) if (dataBytes[j] != protocol[j]) {
                        match = false
                        break
                    }
                    if (match) {
                        TunnelLog.info("RuleManager", "udp rule match No.${i.index}")
                        return true
                    }
                }
                continue
            }

            //kmp KMP algorithm
            // pattern string to match
            val pat: ByteArray = data
            val M = pat.size

            // next[i] stores the lenght of the longest prefix which
            // is also a suffix in the sub-array pat[0..i]
            val next = IntArray(M)
            for (i in 0 until M) next[i] = 0

            // Preprocess on the string pattern to find the longest prefix
            // which is also a suffix of the pattern pat[]
            var len = 0
            // M is at least 1 because only non-empty rules are stored, so next[0] exists.
            next[0] = 0
            var j = 1
            while (j < M) {
                // On a mismatch, fall back to the next shorter border instead of restarting; for
                // "ABAB" next becomes [0,0,1,2].
                while (len > 0 && pat[j] != pat[len]) len = next[len - 1]
                if (pat[j] == pat[len]) {
                    len++
                }
                next[j] = len
                j++
            }
            // actual KMP pattern searching
            var N = dataBytes.size
            len = 0
            var pos = 0
            var match = false
            while (pos < N) {
                // The payload index never moves back, so each rule costs time linear in payload
                // plus rule length; searching "ABAB" in "ABABAB" reaches len == M at pos 3.
                while (len > 0 && dataBytes[pos] != pat[len]) len = next[len - 1]
                if (dataBytes[pos] == pat[len]) {
                    len++
                }
                if (len == M) {
                    TunnelLog.info("RuleManager", "udp rule match No.${i.index}")
                    // pattern found
                    match = true
                    break
                }
                pos++
            }
            if (match) return true
        }
        // Reached only after every rule has failed, including when no rules have been fetched.
        return false
    }
}
