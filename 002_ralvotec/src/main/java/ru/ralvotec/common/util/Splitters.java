/*
 * Shared splitters matching Joiners; each piece is trimmed and empty pieces are dropped, so " a,
 * ,b," splits into "a" and "b".
 */
package ru.ralvotec.common.util;

import com.google.common.base.Splitter;

public final class Splitters {
  private static final Splitter COMMA =
      Splitter.on(',').omitEmptyStrings().trimResults();
  private static final Splitter SEMICOLON =
      Splitter.on(';').omitEmptyStrings().trimResults();

  public static Splitter onComma() {
    return COMMA;
  }

  public static Splitter onSemicolon() {
    return SEMICOLON;
  }

  private Splitters() {}
}
