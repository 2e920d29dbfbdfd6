/*
 * Obtains and records dedicated cellular and Wi-Fi networks, which lets sockets be bound to
 * cellular through bindSocketToCellular. The request functions ask ConnectivityManager for a
 * network of one transport with internet capability. Their callbacks store the outcome in the
 * shared fields and pass it to the caller's listener. On availability or loss, the callbacks also
 * notify every tunnel held in TmioProxy.tunnels. bindSocketToCellular only succeeds once a
 * cellular request has reached onAvailable, while getLocalIpAddress scans interfaces on its own
 * for an IPv4 address.
 */
package com.qcloud.qvb.liveaccelerator

import android.content.Context
import android.content.Context.CONNECTIVITY_SERVICE
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.io.FileDescriptor
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

object NetworkUtil {

    /**
     * Set when the system grants a cellular network and cleared on loss or unavailability; while
     * it is non-null, requestCellularNetwork issues no new request.
     */
    private var cellularNetwork: Network? = null
    /**
     * Wi-Fi counterpart of cellularNetwork, kept by WifiNetworkCallback and checked by
     * requestWifiNetwork.
     */
    private var wifiNetwork: Network? = null

    /**
     * onSuccess receives the granted network; onFailure receives the lost network with "lost", or
     * null with "unavailable" when the request could not be met.
     */
    interface NetworkListener {
        fun onSuccess(network: Network?)
        fun onFailure(network: Network?, reason: String?)
    }


    fun setCellularNetwork(network: Network?) {
        cellularNetwork = network
    }

    fun setWifiNetwork(network: Network?) {
        wifiNetwork = network
    }


    /**
     * Each instance serves one requestCellularNetwork call; availability and loss are also
     * broadcast to tunnels, while onUnavailable reaches only the listener.
     */
    class CellularNetworkCallback(val callback: NetworkListener) : NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            TunnelLog.info("NetworkUtil","cell onAvailable")
            NetworkUtil.setCellularNetwork(network)
            callback.onSuccess(network)

            // get() may return null for an entry, and such entries are skipped instead of
            // notified.
            TmioProxy.tunnels.forEach { (_, value) ->
                value.get()?.onNotify("cellAvailable")
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            TunnelLog.error("NetworkUtil","cell onLost.")
            NetworkUtil.setCellularNetwork(null)
            callback.onFailure(network, "lost")

            TmioProxy.tunnels.forEach { (_, value) ->
                value.get()?.onNotify("cellLost")
            }
        }

        /**
         * Reached when the request cannot be satisfied, including after the 2000 ms timeout on
         * Android 8 and later; tunnels are not told in this case.
         */
        override fun onUnavailable() {
            super.onUnavailable()
            TunnelLog.error("NetworkUtil","cell onUnavailable.")
            NetworkUtil.cellularNetwork = null
            callback.onFailure(null, "unavailable")
        }
    }

    /**
     * Mirrors CellularNetworkCallback for the Wi-Fi field, sending the wifi-prefixed notices to
     * tunnels.
     */
    class WifiNetworkCallback(val callback: NetworkListener) : NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            TunnelLog.info("NetworkUtil","wifi onAvailable")
            NetworkUtil.setWifiNetwork(network)
            callback.onSuccess(network)

            TmioProxy.tunnels.forEach { (_, value) ->
                value.get()?.onNotify("wifiAvailable")
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            TunnelLog.error("NetworkUtil","wifi onLost.")
            NetworkUtil.setWifiNetwork(null)
            callback.onFailure(network, "lost")

            TmioProxy.tunnels.forEach { (key, value) ->
                value.get()?.onNotify("wifiLost")
            }
        }

        override fun onUnavailable() {
            super.onUnavailable()
            TunnelLog.error("NetworkUtil","wifi onUnavailable.")
            NetworkUtil.wifiNetwork = null
            callback.onFailure(null, "unavailable")
        }
    }


    /**
     * Returns at once if a cellular network is already recorded, and the listener is not called
     * then; otherwise the result arrives later, asynchronously, through CellularNetworkCallback.
     */
    fun requestCellularNetwork(context: Context, callback: NetworkListener) {
        if (cellularNetwork != null) return
        TunnelLog.info("NetworkUtil","request cellular network")
        val connectMgr = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val networkCallback: NetworkCallback = CellularNetworkCallback(callback)
        // The timeout overload exists only from API 26; with it, onUnavailable fires if no
        // cellular network appears within 2000 ms, while older versions leave the request pending
        // with no limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    // Android 8
            connectMgr.requestNetwork(request, networkCallback, 2000)
        } else {
            connectMgr.requestNetwork(request, networkCallback)
        }
    }


    /**
     * Same flow as requestCellularNetwork for the Wi-Fi transport, guarded by the recorded Wi-Fi
     * network.
     */
    fun requestWifiNetwork(context: Context, callback: NetworkListener) {
        if (wifiNetwork != null) return
        TunnelLog.info("NetworkUtil","request cellular network")
        val connectMgr = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val networkCallback: NetworkCallback = WifiNetworkCallback(callback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    // Android 8
            connectMgr.requestNetwork(request, networkCallback, 2000)
        } else {
            connectMgr.requestNetwork(request, networkCallback)
        }
    }

    /**
     * Binds the given socket to the cellular network, if one has been obtained.
     */
    fun bindSocketToCellular(descriptor: FileDescriptor): Boolean {
        var ret: Boolean
        // Network.bindSocket(FileDescriptor) needs API 23, so older versions return false without
        // trying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Exceptions thrown while binding are printed and reported as false instead of
            // reaching the caller.
            try {
                if (cellularNetwork != null) {
                    cellularNetwork!!.bindSocket(descriptor)
                    ret = true
                } else {
                    TunnelLog.info("NetworkUtil","srt please apply for cellular network permission")
                    ret = false
                }
            } catch (e: Exception) {
                ret = false
                e.printStackTrace()
            }
        } else {
            TunnelLog.info("NetworkUtil","srt current api level no support the function")
            ret = false
        }
        return ret
    }

    fun getLocalIpAddress(isLana: Boolean): String? {
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                interfaces.forEach {
                    if(isLana){
                        if (it.name.contains("wlan0") && !it.name.contains("tun")) {
                            Collections.list(it.inetAddresses).forEach { inetAddress ->
                                // Must be external ipv4 address (not loop back address or link local address)
                                if (!inetAddress.isLoopbackAddress && !inetAddress.isLinkLocalAddress) {
                                    if (inetAddress is Inet4Address) {
                                        // forEach is inline, so this return leaves
                                        // getLocalIpAddress itself with the first match.
                                        return inetAddress.getHostAddress()
                                    }
                                }
                            }
                        }
                    }else{
                        if (!it.name.contains("wlan0") && !it.name.contains("tun")) {
                            Collections.list(it.inetAddresses).forEach { inetAddress ->
                                // Must be external ipv4 address (not loop back address or link local address)
                                if (!inetAddress.isLoopbackAddress && !inetAddress.isLinkLocalAddress) {
                                    if (inetAddress is Inet4Address) {
                                        return inetAddress.getHostAddress()
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                TunnelLog.error("NetworkUtil","getInterfaceAddr " + e)
            }
        return null
    }
}
