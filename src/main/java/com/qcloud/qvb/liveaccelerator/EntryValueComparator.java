package com.qcloud.qvb.liveaccelerator;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by the timestamp of their values.
 */
public final class EntryValueComparator<T> implements Comparator {

  @Override
  public final int compare(Object a, Object b) {
    return compareEntries((Map.Entry) a, (Map.Entry) b);
  }

  /**
   * Both values must be DnsCache.DnsRecord, or the casts throw ClassCastException. The order
   * follows each record's timestamp alone.
   */
  private int compareEntries(Map.Entry first, Map.Entry second) {
    DnsCache.DnsRecord a = ((DnsCache.DnsRecord) first.getValue());
    DnsCache.DnsRecord b = ((DnsCache.DnsRecord) second.getValue());
    return kotlin.comparisons.ComparisonsKt.compareValues(a.getTimestamp(), b.getTimestamp());
  }
}
