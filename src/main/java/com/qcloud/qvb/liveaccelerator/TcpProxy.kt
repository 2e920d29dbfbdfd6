/*
 * Runs a local TCP listener for connections redirected by the VPN's NAT and sends each one on,
 * either straight to its original destination or through an SRT tunnel. One coroutine loops on the
 * shared selector, passing readiness events to the Tunnel attached to each key and new connections
 * to onAccept. A child coroutine loads domain rules once over HTTPS. onAccept gets the original
 * port from the ConnectionTable and picks a route: rule matches go to SRT, port 443 waits for
 * RtmpsRouter, port 1935 goes to SRT when enabled, and the rest connect raw.
 */
package com.qcloud.qvb.liveaccelerator

import android.net.VpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

class TcpProxy(
    internal val vpn: VpnService,
    private val natGateway: ConnectionTable/* NAT mapping */,
    private val dns: DnsCache/* domain */
) {
    /**
     * Starts at 0 so that the bind in init takes any free port; it then holds the port actually
     * bound.
     */
    var port: UShort = 0u
    /**
     * Filled by the rule coroutine while onAccept and SslTunnel read it on the selector side;
     * connections accepted before the fetch returns see whatever rules are present.
     */
    private val domainRules = ConcurrentLinkedQueue<String>()
    var trafficListener: TrafficListener? = null

    /**
     * Shared by every tunnel this proxy creates; their events are all dispatched by the loop in
     * init.
     */
    internal val selector: Selector = Selector.open()
    /**
     * Job of the selector loop; close cancels it, and the rule fetch runs as its child.
     */
    private lateinit var scope: Job
    private val socketChannel: ServerSocketChannel = ServerSocketChannel.open()

    init {
        // Non-blocking mode must be set before register, which throws on a blocking channel.
        socketChannel.configureBlocking(false)
        socketChannel.socket().bind(InetSocketAddress(port.toInt()))
        socketChannel.register(selector, SelectionKey.OP_ACCEPT)
        // Reads back the real port, since binding to 0 lets the system choose one.
        port = socketChannel.socket().localPort.toUShort()
        TunnelLog.info("tcp-proxy", "tcp proxy listen:$port")
        scope = CoroutineScope(
            SupervisorJob()+Dispatchers.IO
        ).launch{
            // Any exception escaping the loop ends it, and finally then closes the selector and
            // the listener.
            try{
                withContext(Dispatchers.IO) {
                    selector.select()
                }
                while (true) {
                    // Lets a thread that woke the selector finish registering first.
                    synchronized(Tunnel.lock) {}
                    val keys = selector.selectedKeys().iterator()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        try {
                            // A handler earlier in the batch may cancel this key, so validity is
                            // checked first. Because the checks are exclusive, a key that is both
                            // readable and writable gets only onReadable this round.
                            if (key.isValid) {
                                if (key.isReadable) {
                                    (key.attachment() as Tunnel).onReadable(key)
                                } else if (key.isWritable) {
                                    (key.attachment() as Tunnel).onWritable(key)
                                } else if (key.isConnectable) {
                                    (key.attachment() as Tunnel).onConnectable()
                                } else if (key.isAcceptable) {
                                    onAccept()
                                }
                            }
                        } catch (e: Exception) {
                            TunnelLog.info("tcp-proxy", e.toString())
                        }
                        // Selected keys stay in the set until removed; without this, the same key
                        // would be handled again after the next select.
                        keys.remove()
                    }
                    // Waits until a key is ready or another thread wakes the selector.
                    withContext(Dispatchers.IO) {
                        selector.select()
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }finally {
                close()
            }
        }
        // Child of the loop's job, so cancelling the job in close also stops the fetch.
        CoroutineScope(scope+Dispatchers.IO).launch{
            val regexList = fetchRule().split("\n")
            domainRules.addAll(regexList)
            TunnelLog.debug("fetchRule", "got regex ${domainRules}")
        }
    }

    /**
     * Returns the body of a successful HTTPS GET, or an empty string on a non-200 status or any
     * exception; the connect and read timeouts are 5 seconds each.
     */
    private fun fetchRule(): String{
        var result: String = ""
        try{
            val url = URL("https://config.example/rule")
            val connection = url.openConnection() as HttpsURLConnection
            val sslContext = SSLContext.getDefault()
            connection.sslSocketFactory = sslContext.socketFactory
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val responseCode = connection.responseCode

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                val inputStream: InputStream = connection.inputStream
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                val response = reader.readText()
                TunnelLog.debug("fetchRule", response)
                result = response
            } else {
                TunnelLog.warn("fetchRule", "Request failed with response code $responseCode")
            }

            connection.disconnect()
        }catch (e:Exception){
            TunnelLog.info("fetchRule", "fetchRule exception e:${e}")
        }
        return result
    }

    /**
     * Also runs from the loop's finally block, and closing an already closed selector or channel
     * has no effect. Each close is caught on its own, so a selector error still lets the listener
     * close.
     */
    fun close() {
        scope.cancel()
        try {
            selector.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            socketChannel.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the outgoing side for tunnel and pairs both sides in each direction before
     * connecting, in the same order SrtTunnelCoroutine uses.
     */
    internal fun connectRaw(tunnel: Tunnel, address: InetSocketAddress){
        val proxy = ProxySocketChannel(
            address,
            selector
        )
        proxy.protect(vpn)
        proxy.setBrother(tunnel)
        tunnel.setBrother(proxy)
        proxy.connect(address)
        TunnelLog.debug("tcp-proxy", "set $tunnel brother tunnel $proxy")
    }

    /**
     * Called by RtmpsRouter; each call gets its own scope with a SupervisorJob, so it is not tied
     * to the loop's job.
     */
    internal fun srtProxy(tunnel: Tunnel, destAddress: InetSocketAddress){
        CoroutineScope(
            SupervisorJob()+Dispatchers.IO
        ).launch {
            SrtTunnelCoroutine(
                destAddress,
                this@TcpProxy,
                tunnel
            ).run()
        }
    }

    /**
     * Handles one pending connection on the selector coroutine: it recovers the original
     * destination, picks a route and attaches the new tunnel to the shared selector.
     */
    private fun onAccept() {
        // Declared outside the try so that the catch knows what to release.
        var sc: Tunnel? = null
        var accepted: SocketChannel? = null
        try {
            val accept = socketChannel.accept().also { accepted = it }
            // The local IPv4 address (the app's own, as the NAT rewrites it) keys the NAT table; the
            // remote one is the original destination and keys the DNS cache.
            val ip = ByteBuffer.wrap(accept.socket().localAddress.address).getInt(0)
            val destIp = ByteBuffer.wrap(accept.socket().inetAddress.address).getInt(0)
            // Throws if no NAT entry exists. The outer catch then closes the tunnel, or the accepted
            // channel when no tunnel was made yet.
            val port = natGateway.findConnection(ip, accept.socket().port.toShort())!!.port
            // The stored port is a Short, so the mask restores the unsigned value: Short -15536
            // becomes 50000.
            val address = InetSocketAddress(
                accept.socket().inetAddress,
                port.toInt() and 0xffff
            )
            var domainMatch = false
            // match the destination domain against the rules
            try {
                // The first matching rule wins, and later rules are not tried.
                for (item in domainRules){
                    if(dns.matchesDomain(item, destIp)){
                        domainMatch = true
                        TunnelLog.info("tcp-proxy", "ip ${address} domain ${dns.getDomainChain(destIp)} is match ${item}")
                        break
                    }else{
                        TunnelLog.verbose("tcp-proxy", "ip ${address} domain ${dns.getDomainChain(destIp)} not match ${item}")
                    }
                }
            }catch (e:Exception){
                TunnelLog.warn("tcp-proxy", "ip domain check err ${e}")
            }
            // create sc
            if(domainMatch) {
                // A domain-rule match goes to SRT whatever the port, and AcceleratorConfig.enabled
                // is not checked.
                val proxy = ProxySocketChannel(
                    accept,
                    selector
                )
                sc = proxy
                CoroutineScope(
                    SupervisorJob()+Dispatchers.IO
                ).launch {
                    SrtTunnelCoroutine(
                        address,
                        this@TcpProxy,
                        proxy
                    ).run()
                }
            }else{
                // 检查是否是443端口，需要区分http和https
                if(address.port == 443){
                    // No outgoing side exists yet; after SslTunnel's first-packet check,
                    // RtmpsRouter calls srtProxy or connectRaw.
                    var callback = RtmpsRouter(this@TcpProxy, address)
                    var tunnel = SslTunnel(accept, selector, domainRules.asSequence())
                    tunnel.setCallback(callback)
                    // 延迟创建请看Callback
                    sc = tunnel

                    // 需要放入selector
                    if (accept.isBlocking) {
                        accept.configureBlocking(false)
                    }
                    // The attachment is the tunnel itself, which the loop casts back to Tunnel to
                    // deliver reads.
                    accept.register(selector, SelectionKey.OP_READ, tunnel)
                    TunnelLog.debug("tcp-proxy", "accept 443 local add tunnel for ${tunnel} ${address} bro:null")
                }else {
                    val proxy = ProxySocketChannel(
                        accept,
                        selector
                    )
                    sc = proxy
                    // Only port 1935 with acceleration enabled goes to SRT; any other port, or
                    // 1935 with it off, connects directly.
                    if(address.port == 1935 && AcceleratorConfig.enabled){
                        // SRT加速
                        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                            SrtTunnelCoroutine(address, this@TcpProxy, proxy).run()
                        }
                    }else{
                        connectRaw(proxy, address)
                    }
                }
            }
            // Hands the tunnel of every route the VpnService; on an exception it is closed instead.
            sc?.protect(vpn)
        } catch (e: Exception) {
            e.printStackTrace()
            // dispose returns Unit, so the accepted channel is closed only when no tunnel was
            // created.
            sc?.dispose() ?: accepted?.close()
        }
    }

}
