// Stand-ins for the device's VPN interface, which Robolectric lacks: VpnService.Builder establishes a
// real TUN device (TunDevice), and VpnService answers protect(int) and protect(DatagramSocket) and notes
// the TCP sockets it protects. On this machine no VPN routes are installed, so every socket already
// bypasses the TUN. ParcelFileDescriptor.detachFd, which Robolectric cannot run, gives the fd back.
package com.qcloud.qvb.liveaccelerator.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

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

    /**
     * This ignores the addresses and routes given to the builder, which Android's establish
     * applies to the interface.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = TunDevice.create()
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: Int): Boolean = socket >= 0

    @Implementation
    fun protect(socket: DatagramSocket): Boolean = !socket.isClosed

    @Implementation
    public override fun protect(socket: Socket): Boolean = protectedSockets.add(socket)

    companion object {
        /** The TCP sockets protected so far. */
        val protectedSockets = CopyOnWriteArrayList<Socket>()
    }
}

@Implements(ParcelFileDescriptor::class)
class ShadowDetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var descriptor: ParcelFileDescriptor

    /** Robolectric's descriptors never close an adopted fd, so giving it back is all that is left. */
    @Implementation
    fun detachFd(): Int =
        FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(descriptor.fileDescriptor)
}
