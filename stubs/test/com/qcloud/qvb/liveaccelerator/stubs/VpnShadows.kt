// Stand-ins for the device's VPN interface, which Robolectric lacks: VpnService.Builder establishes a
// real TUN device (TunDevice), and VpnService answers protect(int) and protect(DatagramSocket). On this
// machine no VPN routes are installed, so every socket already bypasses the TUN.
package com.qcloud.qvb.liveaccelerator.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.net.DatagramSocket
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun establish(): ParcelFileDescriptor = TunDevice.create()
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: Int): Boolean = socket >= 0

    @Implementation
    fun protect(socket: DatagramSocket): Boolean = !socket.isClosed
}
