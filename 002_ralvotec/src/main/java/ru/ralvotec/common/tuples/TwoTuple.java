/*
 * Holds a pair of values of independent types, fixed at construction.
 */
package ru.ralvotec.common.tuples;

/**
 * Immutable tuple of 2 values.
 */
public class TwoTuple<T1, T2> {
  private final T1 t1;
  private final T2 t2;

  public TwoTuple(final T1 t1, final T2 t2) {
    this.t1 = t1;
    this.t2 = t2;
  }

  public T1 getT1() {
    return t1;
  }

  public T2 getT2() {
    return t2;
  }
}
