/*
 * Maps a local IPv4 address and port to the remote address and port recorded for it, with a
 * creation time. putConnection first evicts old entries when the table is large, then stores the
 * new entry. findConnection reads the same packed key, so both must build it identically or
 * lookups miss.
 */
package com.qcloud.qvb.liveaccelerator;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConnectionTable {

  public final ConcurrentHashMap<Long, ConnectionEntry> connections;

  /**
   * Both values are masked as unsigned. For example, localIp 0x0A000001 with port 80 gives
   * 0x0A0000010050, and port -1 counts as 65535.
   */
  public final ConnectionEntry findConnection(int localIp, short localPort) {
    // Key: address shifted into the upper bits, port in the low 16 bits.
    return connections.get((((long) localIp & 0xFFFFFFFFL) << 16) + ((long) localPort & 0xFFFFL));
  }

  public final void putConnection(
      int localIp,
      short localPort,
      int remoteIp,
      int remotePort)
      throws UnknownHostException {

    this.evictStaleEntries();

    final ConnectionEntry entry = new ConnectionEntry();
    entry.setTimestamp(System.nanoTime());
    entry.setRemoteIp(remoteIp);
    // Only the low 16 bits of remotePort are kept.
    entry.setPort((short) remotePort);

    long ipPart = ((long) localIp & 0xFFFFFFFFL) << 16;
    connections.put(ipPart + ((long) localPort & 0xFFFFL), entry);
  }

  /**
   * Once the table holds more than 10000 entries, drops those older than 10 seconds.
   */
  private final void evictStaleEntries() {
    if (connections.size() > 10000) {
      long currentTime = System.nanoTime();
      // ConcurrentHashMap iterators are weakly consistent, so removing entries during this loop
      // does not throw.
      for (Map.Entry<Long, ConnectionEntry> item : connections.entrySet()) {
        long key = item.getKey();
        if (currentTime - item.getValue().getTimestamp() > 10000000000L) {
          connections.remove(key);
        }
      }
    }
  }

  public static final class ConnectionEntry {

    public short port;

    public long timestamp;

    public int remoteIp;

    public final int getRemoteIp() {
      return remoteIp;
    }

    public final void setRemoteIp(int remoteIp) {
      this.remoteIp = remoteIp;
    }

    public final void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
    }

    public final void setPort(short port) {
      this.port = port;
    }

    public final short getPort() {
      return port;
    }

    public final long getTimestamp() {
      return timestamp;
    }
  }

  public ConnectionTable() {
    super();
    this.connections = new ConcurrentHashMap<Long, ConnectionEntry>();
  }
}
