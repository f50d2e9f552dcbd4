/*
 * Strips or replaces the characters \ / : * ? " < > |, so "a:b?.txt" becomes "ab.txt" with the
 * default empty replacement.
 */
package ru.ralvotec.common.util;

public class FileNameUtils {

  public static String sanitizeFileName(final String fileName) {
    return sanitizeFileName(fileName, "");
  }

  public static String sanitizeFileName(final String fileName, final String replacement) {
    return fileName.replaceAll("[\\\\/:*?\"<>|]", replacement);
  }
}
