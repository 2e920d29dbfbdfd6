package com.qcloud.qvb.liveaccelerator;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by the sort key of their values.
 */
public final class EntryValueComparator<T> implements Comparator {

  @Override
  public final int compare(Object a, Object b) {
    return compareEntries((Map.Entry) a, (Map.Entry) b);
  }

  /**
   * Both values must be RecordTable.Record, or the casts throw ClassCastException. The order
   * follows each record's sort key alone.
   */
  private int compareEntries(Map.Entry first, Map.Entry second) {
    RecordTable.Record a = ((RecordTable.Record) first.getValue());
    RecordTable.Record b = ((RecordTable.Record) second.getValue());
    return k2.a_2.a(a.getSortKey(), b.getSortKey());
  }
}
