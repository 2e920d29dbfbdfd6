// Stand-in for tmio, the native SRT proxy, and for the SRT edge it talks to; neither can be had here.
// start() opens a loopback listener of the local URL's protocol (tcp or udp), reports it through
// onStart, and relays each connection or datagram straight to the destination written in the remote
// URL's streamid (dest=[udp://]host:port) and back. stats, getPingStat, getAccelRecord and
// isNetworkFaulted answer from what those relays counted and measured.
package com.qcloud.qvb.liveaccelerator;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class TmioProxy {
    public interface TmioProxyListener {
        void onError(int errorType, int errorCode, String msg);

        void onNotify(String event);

        void onStart(String address, int port);
    }

    public static String wifiAddr;
    public static String cellAddr;
    public static final Map<Integer, WeakReference<TmioProxyListener>> tunnels = new ConcurrentHashMap<>();

    // every relay's round trips, for the acceleration record: {time ms, first rtt, rtt, bytes}
    private static final List<double[]> samples = new CopyOnWriteArrayList<>();
    private static final List<TmioProxy> running = new CopyOnWriteArrayList<>();
    private static volatile boolean faulted;

    private TmioProxyListener listener;
    private final Map<Integer, DatagramChannel> sockets = new ConcurrentHashMap<>();
    private final Map<String, DatagramChannel> links = new ConcurrentHashMap<>();
    private final List<AutoCloseable> open = new CopyOnWriteArrayList<>();
    private final AtomicLong pktSent = new AtomicLong();
    private final AtomicLong pktSentLoss = new AtomicLong();
    private volatile double firstRtt = -1;
    private volatile double lastRtt;
    private volatile double previousRtt;
    private volatile boolean stopped;

    public void setListener(TmioProxyListener listener) {
        this.listener = listener;
    }

    public static void setWifiAddr(String addr) {
        wifiAddr = addr;
    }

    public static void setCellAddr(String addr) {
        cellAddr = addr;
    }

    /** Opens a UDP socket bound to the given local address and returns its file descriptor. */
    public int createSocket(String localAddr) {
        try {
            DatagramChannel channel = DatagramChannel.open();
            channel.bind(new InetSocketAddress(InetAddress.getByName(localAddr), 0));
            Method getFD = channel.getClass().getMethod("getFD");
            getFD.setAccessible(true);
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            int value = fd.getInt(getFD.invoke(channel));
            sockets.put(value, channel);
            open.add(channel);
            return value;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Makes the socket from createSocket a link of this proxy; the UDP relay sends through it. A link
     * joins the stream its remote names in its streamid; one whose remote names none is an error.
     */
    public void setFeatureConfig(int enable, String name, String localAddr, String remote, int weight, int primary, int socket) {
        DatagramChannel channel = sockets.get(socket);
        if (!remote.contains("?streamid=#!::dest=")) {
            fail(1, new IllegalArgumentException("link " + name + " names no stream: " + remote));
        } else if (enable != 0 && channel != null) {
            links.put(name, channel);
        }
    }

    public void addnewLink(int enable, String name, String localAddr, String remote, int weight, int primary, int socket) {
        setFeatureConfig(enable, name, localAddr, remote, weight, primary, socket);
    }

    public void start(String local, String remote, int latency, int mode, int linkMode) {
        boolean udp = local.startsWith("udp://");
        String dest = remote.substring(remote.indexOf("dest=") + 5).split(",")[0].replace("udp://", "");
        InetSocketAddress destination = new InetSocketAddress(dest.substring(0, dest.lastIndexOf(':')),
                Integer.parseInt(dest.substring(dest.lastIndexOf(':') + 1)));
        running.add(this);
        Thread thread = new Thread(() -> {
            try {
                if (udp) relayUdp(destination);
                else relayTcp(destination);
            } catch (Exception e) {
                if (!stopped) fail(1, e);
            }
        }, "tmio");
        thread.setDaemon(true);
        thread.start();
    }

    private void relayTcp(InetSocketAddress destination) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        open.add(server);
        listener.onStart("127.0.0.1", server.getLocalPort());
        while (!stopped) {
            Socket client = server.accept();
            open.add(client);
            Socket target = new Socket();
            open.add(target);
            try {
                long begin = System.nanoTime();
                target.connect(destination, 5000);
                measured(begin, 0);
            } catch (Exception e) {
                client.close();
                fail(2, e);
                continue;
            }
            pump(client, target, true);
            pump(target, client, false);
        }
    }

    private void pump(Socket from, Socket to, boolean up) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[16384];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    if (up) pktSent.incrementAndGet();
                }
            } catch (Exception ignored) {
                // the other direction closed both sockets
            }
            try {
                from.close();
                to.close();
            } catch (Exception ignored) {
                // already closed
            }
        }, "tmio-pump");
        thread.setDaemon(true);
        thread.start();
    }

    private void relayUdp(InetSocketAddress destination) throws Exception {
        DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        open.add(server);
        DatagramChannel out = links.isEmpty() ? DatagramChannel.open() : links.values().iterator().next();
        open.add(out);
        SocketAddress[] client = new SocketAddress[1];
        long[] sentAt = new long[1];
        Thread replies = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(65535);
            try {
                while (!stopped) {
                    buffer.clear();
                    out.receive(buffer);
                    measured(sentAt[0], buffer.position());
                    server.send(new DatagramPacket(buffer.array(), buffer.position(), client[0]));
                }
            } catch (Exception ignored) {
                // stopped
            }
        }, "tmio-udp");
        listener.onStart("127.0.0.1", server.getLocalPort());
        byte[] buffer = new byte[65535];
        while (!stopped) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            server.receive(packet);
            client[0] = packet.getSocketAddress();
            sentAt[0] = System.nanoTime();
            try {
                out.send(ByteBuffer.wrap(buffer, 0, packet.getLength()), destination);
                pktSent.incrementAndGet();
            } catch (Exception e) {
                pktSentLoss.incrementAndGet();
                fail(2, e);
            }
            if (!replies.isAlive()) {
                replies.setDaemon(true);
                replies.start();
            }
        }
    }

    private void measured(long beginNanos, int bytes) {
        double rtt = (System.nanoTime() - beginNanos) / 1e6;
        if (firstRtt < 0) firstRtt = rtt;
        previousRtt = lastRtt == 0 ? rtt : lastRtt;
        lastRtt = rtt;
        faulted = false;
        samples.add(new double[] {System.currentTimeMillis(), firstRtt, rtt, bytes});
    }

    private void fail(int type, Exception e) {
        faulted = true;
        TmioProxyListener l = listener;
        if (l != null) l.onError(type, -1, e.toString());
    }

    public String getStats() {
        return String.format(Locale.US, "{\"current\":{\"pkt_sent\":%d,\"pkt_sent_loss\":%d},\"rtt_ms\":%.3f}",
                pktSent.get(), pktSentLoss.get(), lastRtt);
    }

    public void stop() {
        stopped = true;
        for (AutoCloseable c : open) {
            try {
                c.close();
            } catch (Exception ignored) {
                // already closed
            }
        }
        open.clear();
    }

    public void release() {
        stop();
        running.remove(this);
        listener = null;
    }

    public static String getPingStat() {
        TmioProxy p = running.isEmpty() ? null : running.get(running.size() - 1);
        if (p == null) return "{\"delay\":0,\"delayBefAccel\":0,\"loss\":0,\"stability\":0}";
        long sent = p.pktSent.get() + p.pktSentLoss.get();
        return String.format(Locale.US, "{\"delay\":%.2f,\"delayBefAccel\":%.2f,\"loss\":%.2f,\"stability\":%.2f}",
                p.lastRtt, Math.max(p.firstRtt, 0), sent == 0 ? 0 : 100.0 * p.pktSentLoss.get() / sent,
                Math.abs(p.lastRtt - p.previousRtt));
    }

    public static String getAccelRecord() {
        List<double[]> list = new ArrayList<>(samples);
        if (list.isEmpty()) throw new IllegalStateException("no acceleration recorded");
        double start = list.get(0)[0];
        double before = 0, after = 0;
        StringBuilder rttBefore = new StringBuilder(), rttAfter = new StringBuilder(), bitrate = new StringBuilder();
        StringBuilder rebuffer = new StringBuilder(), stamps = new StringBuilder();
        for (double[] s : list) {
            String sep = rttBefore.length() == 0 ? "" : ",";
            before += s[1];
            after += s[2];
            rttBefore.append(sep).append(String.format(Locale.US, "%.2f", s[1]));
            rttAfter.append(sep).append(String.format(Locale.US, "%.2f", s[2]));
            bitrate.append(sep).append(String.format(Locale.US, "%.0f", s[3] * 8));
            rebuffer.append(sep).append("false");
            stamps.append(sep).append((long) s[0]);
        }
        int n = list.size();
        double total = (list.get(n - 1)[0] - start) / 1000;
        return String.format(Locale.US, "{\"startTime\":%d,\"totalTime\":%.3f,\"interval\":%.3f,\"avgPercent\":%.2f,"
                        + "\"avgDelayBefore\":%.2f,\"avgDelayAfter\":%.2f,\"avgLoss\":0,\"avoidRebuffer\":0,\"interception\":0,"
                        + "\"rttBefore\":[%s],\"rttAfter\":[%s],\"bitrate\":[%s],\"isRebuffer\":[%s],\"liveTimestamp\":[%s]}",
                (long) start, total, n > 1 ? total / (n - 1) : 0, before == 0 ? 0 : 100 * (before - after) / before,
                before / n, after / n, rttBefore, rttAfter, bitrate, rebuffer, stamps);
    }

    public static boolean isNetworkFaulted() {
        return faulted;
    }
}
