/*
 * Five constants with long codes 0 to 4; a() lists them in order, c() returns one's code.
 */
package d1;

public enum e_2 {

  DEX_FILES(0L),

  EXTRA_DESCRIPTORS(1L),

  CLASSES(2L),

  METHODS(3L),

  AGGREGATION_COUNT(4L);

  private e_2(long code) {
    this.a = code;
  }

  public static e_2[] a() {
    return new e_2[] {DEX_FILES, EXTRA_DESCRIPTORS, CLASSES,
        METHODS, AGGREGATION_COUNT};
  }

  public long c() {
    return a;
  }

  public final long a;
}
