/*
 * Holds five values of independent types, set once in the constructor and read back through getT1
 * to getT5. The fields are final, but any value may be null or mutable.
 */
package ru.ralvotec.common.tuples;

/**
 * Immutable tuple of 5 values.
 */
public class FiveTuple<T1, T2, T3, T4, T5> {
  private final T1 t1;
  private final T2 t2;
  private final T3 t3;
  private final T4 t4;
  private final T5 t5;

  public FiveTuple(final T1 t1, final T2 t2, final T3 t3, final T4 t4, final T5 t5) {
    this.t1 = t1;
    this.t2 = t2;
    this.t3 = t3;
    this.t4 = t4;
    this.t5 = t5;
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

  public T4 getT4() {
    return t4;
  }

  public T5 getT5() {
    return t5;
  }
}
