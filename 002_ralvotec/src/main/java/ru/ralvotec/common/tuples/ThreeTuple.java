/*
 * Holds three values of independent types, fixed in the constructor and read through getT1 to
 * getT3.
 */
package ru.ralvotec.common.tuples;

/**
 * Immutable tuple of 3 values.
 */
public class ThreeTuple<T1, T2, T3> {
  private final T1 t1;
  private final T2 t2;
  private final T3 t3;

  public ThreeTuple(final T1 t1, final T2 t2, final T3 t3) {
    this.t1 = t1;
    this.t2 = t2;
    this.t3 = t3;
  }

  public T1 getT1() {
    return t1;
  }

  public T2 getT2() {
    return t2;
  }

  public T3 getT3() {
    return t3;
  }
}
