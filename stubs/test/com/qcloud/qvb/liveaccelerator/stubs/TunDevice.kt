// Stand-in for the device's TUN interface: a real Linux TUN device opened from /dev/net/tun, brought up
// with no address and no route (so nothing else on the machine is captured) and gone when closed; and
// TunPeer, the app's side of it, a packet socket bound to the device that injects the app's IPv4
// packets and reads those the SDK writes back.
package com.qcloud.qvb.liveaccelerator.stubs

import android.os.ParcelFileDescriptor
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import java.io.Closeable
import java.io.File

object TunDevice {
    interface LibC : Library {
        fun ioctl(fd: Int, request: NativeLong, arg: ByteArray): Int
        fun socket(domain: Int, type: Int, protocol: Int): Int
        fun bind(fd: Int, addr: ByteArray, len: Int): Int
        fun setsockopt(fd: Int, level: Int, name: Int, value: ByteArray, len: Int): Int
        fun sendto(fd: Int, buf: ByteArray, len: NativeLong, flags: Int, addr: ByteArray, addrLen: Int): NativeLong
        fun recvfrom(fd: Int, buf: ByteArray, len: NativeLong, flags: Int, addr: ByteArray, addrLen: IntArray): NativeLong
        fun close(fd: Int): Int
        fun if_nametoindex(name: String): Int
    }

    val libc: LibC = Native.load("c", LibC::class.java)

    /** The name of the last device created. */
    @Volatile
    var name = ""
        private set

    private fun ifreq(name: String, flags: Int) = ByteArray(40).also {
        name.toByteArray().copyInto(it)
        it[16] = flags.toByte()
        it[17] = (flags shr 8).toByte()
    }

    fun create(): ParcelFileDescriptor {
        val pfd = ParcelFileDescriptor.open(File("/dev/net/tun"), ParcelFileDescriptor.MODE_READ_WRITE)
        val request = ifreq("tunlacc%d", 0x0001 or 0x1000) // IFF_TUN | IFF_NO_PI
        check(libc.ioctl(pfd.fd, NativeLong(0x400454caL), request) == 0) { "TUNSETIFF failed" } // TUNSETIFF
        name = String(request, 0, request.indexOf(0))
        File("/proc/sys/net/ipv6/conf/$name/disable_ipv6").writeText("1")
        File("/proc/sys/net/ipv4/conf/$name/forwarding").writeText("0")
        val sock = libc.socket(2, 2, 0)
        libc.ioctl(sock, NativeLong(0x8914L), ifreq(name, 1)) // SIOCSIFFLAGS IFF_UP
        libc.close(sock)
        return pfd
    }
}

/** The app's end of the TUN device [device]. */
class TunPeer(device: String = TunDevice.name) : Closeable {
    private val libc = TunDevice.libc
    private val fd = libc.socket(17, 2, 0x0008) // AF_PACKET, SOCK_DGRAM, htons(ETH_P_IP)
    private val address = ByteArray(20).also {
        it[0] = 17
        it[2] = 0x08
        val index = libc.if_nametoindex(device)
        for (i in 0 until 4) it[4 + i] = (index shr (8 * i)).toByte()
    }

    init {
        check(fd >= 0 && libc.bind(fd, address, 20) == 0) { "packet socket on $device failed" }
        val timeout = ByteArray(16).also { it[8] = 0x20; it[9] = 0xA1.toByte(); it[10] = 0x07 } // 500 ms
        libc.setsockopt(fd, 1, 20, timeout, 16) // SOL_SOCKET, SO_RCVTIMEO
    }

    fun send(packet: ByteArray) {
        check(libc.sendto(fd, packet, NativeLong(packet.size.toLong()), 0, address, 20).toLong() == packet.size.toLong())
    }

    /** The next packet the SDK writes to the TUN that [match] accepts, or null after [timeoutMs]. */
    fun receive(timeoutMs: Long = 10000, match: (ByteArray) -> Boolean): ByteArray? {
        val deadline = System.currentTimeMillis() + timeoutMs
        val buffer = ByteArray(65535)
        val from = ByteArray(20)
        while (System.currentTimeMillis() < deadline) {
            val n = libc.recvfrom(fd, buffer, NativeLong(65535), 0, from, intArrayOf(20)).toInt()
            if (n > 0 && from[10].toInt() == 0) { // PACKET_HOST: written into the device by the SDK
                val packet = buffer.copyOf(n)
                if (match(packet)) return packet
            }
        }
        return null
    }

    override fun close() {
        libc.close(fd)
    }
}
