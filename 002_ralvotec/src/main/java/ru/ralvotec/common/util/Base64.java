/*
 * Wraps the JDK MIME codec: decoding skips line breaks and other characters outside the alphabet,
 * and encoding splits output into 76-character lines separated by a single newline.
 */
package ru.ralvotec.common.util;

import com.google.common.base.Preconditions;

import java.util.Base64.Decoder;
import java.util.Base64.Encoder;

public final class Base64 {
  private static final byte[] EMPTY_BYTES = new byte[0];
  private static final Decoder DECODER = java.util.Base64.getMimeDecoder();
  private static final Encoder ENCODER =
      java.util.Base64.getMimeEncoder(76, new byte[] {'\n'/* 0x0A */});

  private Base64() {}

  public static byte[] decode(final String input) {
    Preconditions.checkNotNull(input);
    // Fewer than two characters cannot carry a whole byte, so such input returns the shared empty
    // array without reaching the decoder.
    if (input.length() < 2) {
      return EMPTY_BYTES;
    } else {
      return DECODER.decode(input);
    }
  }

  public static String encode(final byte[] input) {
    Preconditions.checkNotNull(input);
    return ENCODER.encodeToString(input);
  }
}
