// Stand-in for the accelerator's HTTPS services (accel-service.example, rules.example, config.example,
// tcdns.myqcloud.com), served on 127.0.0.1:443. The JVM reaches it through the hosts file and trusts
// its certificate (both made by the build: target/stub-env). The sign-in accepts a request signed
// with the key the SDK sends for a non-empty account and refuses the rest; the lists are stubs/data.
package com.qcloud.qvb.liveaccelerator.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AccelServices : AutoCloseable {
    /** The SRT edge that tcdns schedules streams to; null answers with no address. */
    @Volatile
    var edge: String? = "127.0.0.1"

    /** When set, schedule answers wait until it opens. */
    @Volatile
    var scheduleGate: CountDownLatch? = null

    /** How often each host and path was asked for. */
    val hits = ConcurrentHashMap<String, AtomicInteger>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            exchange.use {
                val host = it.requestHeaders.getFirst("Host").substringBefore(':')
                val key = host + it.requestURI.path
                hits.computeIfAbsent(key) { AtomicInteger() }.incrementAndGet()
                val (code, body) = when (key) {
                    "accel-service.example/LiveAccelerator/v2/Auth" -> auth(it)
                    "accel-service.example/LiveAccelerator/v2/Whitelist_related.json" -> 200 to data("whitelist.json")
                    "rules.example/LiveAccelerator/UDPProxyRule" -> 200 to data("udp-proxy-rule.txt")
                    "rules.example/LiveAccelerator/v2/udprule" -> 200 to data("udprule.txt")
                    "config.example/rule" -> 200 to data("rule.txt")
                    "tcdns.myqcloud.com/queryip" -> schedule(it)
                    else -> 404 to "not found"
                }
                val bytes = body.toByteArray()
                it.sendResponseHeaders(code, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        server.start()
    }

    fun hits(key: String): Int = hits[key]?.get() ?: 0

    private fun data(name: String): String =
        javaClass.classLoader!!.getResource("stubs/$name")!!.readText()

    private fun auth(exchange: HttpExchange): Pair<Int, String> {
        val body = exchange.requestBody.readBytes().decodeToString()
        val headers = exchange.requestHeaders
        val timestamp = headers.getFirst("Timestamp") ?: ""
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SIGNING_KEY.toByteArray(), "HmacSHA256"))
        val expected = Base64.getEncoder().encodeToString(mac.doFinal((body + timestamp).toByteArray()))
        val account = try {
            JSONObject(body).optString("account")
        } catch (e: Exception) {
            ""
        }
        if (headers.getFirst("secretid").isNullOrEmpty() || headers.getFirst("Signature") != expected || account.isEmpty()) {
            return 200 to """{"code":401,"message":"unauthorized"}"""
        }
        val digest = MessageDigest.getInstance("MD5").digest(account.toByteArray()).joinToString("") { "%02x".format(it) }
        return 200 to """{"code":0,"data":{"push_key":"${digest.take(16)}","push_domain":"${digest.takeLast(8)}.push.example"}}"""
    }

    private fun schedule(exchange: HttpExchange): Pair<Int, String> {
        val stream = exchange.requestHeaders.getFirst("forward_stream")
        scheduleGate?.await()
        val ip = edge
        if (stream.isNullOrEmpty() || ip == null) {
            return 200 to """{"content":{"list":[]}}"""
        }
        return 200 to """{"content":{"stream":"$stream","list":[{"ip":"$ip"}]}}"""
    }

    override fun close() {
        server.stop(0)
    }

    companion object {
        /** The key the SDK signs its sign-in requests with (AcceleratorUtils.hmacSha256). */
        private const val SIGNING_KEY = "HMAC_KEY_PLACEHOLDER"
    }
}
