/*
 * Shared comma and semicolon joiners that drop nulls instead of throwing, so a, null, b joins to
 * "a,b"; one immutable Joiner instance serves every caller.
 */
package ru.ralvotec.common.util;

import com.google.common.base.Joiner;

public final class Joiners {
  private static final Joiner COMMA = Joiner.on(',').skipNulls();
  private static final Joiner SEMICOLON = Joiner.on(';').skipNulls();

  public static Joiner onComma() {
    return COMMA;
  }

  public static Joiner onSemicolon() {
    return SEMICOLON;
  }

  private Joiners() {}
}
