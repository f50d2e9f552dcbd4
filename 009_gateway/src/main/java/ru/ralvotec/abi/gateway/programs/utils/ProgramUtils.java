/*
 * Computes a CRC32 checksum of script text encoded as CP1251 and returns it as a decimal string.
 */
package ru.ralvotec.abi.gateway.programs.utils;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class ProgramUtils {
  public static String ablTextHash(String text) {
    // Null or empty text gives null rather than a checksum.
    if (Strings.isNullOrEmpty(text)) {
      return null;
    }

    Checksum checksum = new CRC32();
    byte[] bytes;
    try {
      bytes = text.getBytes("CP1251");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    checksum.update(bytes, 0, bytes.length);
    return String.valueOf(checksum.getValue());
  }
}
