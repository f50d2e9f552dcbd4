/*
 * Static factories that pick the tuple class from the number of arguments, two to five, so callers
 * write Tuples.of(a, b) without naming TwoTuple through FiveTuple.
 */
package ru.ralvotec.common.tuples;

public final class Tuples {
  private Tuples() {}

  public static <T1, T2> TwoTuple<T1, T2> of(final T1 t1, final T2 t2) {
    return new TwoTuple<>(t1, t2);
  }

  public static <T1, T2, T3> ThreeTuple<T1, T2, T3> of(final T1 t1, final T2 t2, final T3 t3) {
    return new ThreeTuple<>(t1, t2, t3);
  }

  public static <T1, T2, T3, T4> FourTuple<T1, T2, T3, T4> of(final T1 t1, final T2 t2, final T3 t3,
      final T4 t4) {
    return new FourTuple<>(t1, t2, t3, t4);
  }

  public static <T1, T2, T3, T4, T5> FiveTuple<T1, T2, T3, T4, T5> of(final T1 t1, final T2 t2,
      final T3 t3, final T4 t4, final T5 t5) {
    return new FiveTuple<>(t1, t2, t3, t4, t5);
  }
}
