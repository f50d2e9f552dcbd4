package ru.ralvotec.common.shared.util;

import com.google.common.base.Strings;

/**
 * Исключает NPE.
 */
public final class SafeUtils {

  private SafeUtils() {
    // Приватный конструктор, запрет на инстанцирование.
  }

  /**
   * Получить целочисленное значение.
   * @param str строка.
   * @param defaultValue значение по умолчанию
   * @return целое значение.
   */
  public static Integer toInteger(String str, Integer defaultValue) {
    // Only null and "" take the default; "  " is still parsed and fails.
    if (Strings.isNullOrEmpty(str)) {
      return defaultValue;
    } else {
      // Text that is not an integer, lies outside the int range, or has surrounding spaces throws
      // NumberFormatException.
      return Integer.valueOf(str);
    }
  }

  /**
   * Получить целочисленное значение.
   * @param str строка.
   * @return целое значение.
   */
  public static int toInteger(String str) {
    // Null or empty text gives 0.
    return toInteger(str, 0);
  }


  /**
   * Возвращает defaultValue в случае если value == null.
   *
   * @param value        проверяемое значение
   * @param defaultValue значение по умолчанию
   * @param <T>          тип
   * @return значение
   */
  public static <T> T safeGet(T value, T defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    return value;
  }

  /**
   * Преобразует обьект с помощью toString, для null вернет значение по умолчанию.
   *
   * @param obj обьект
   * @param defaultValue значение в случае null
   * @return строковое представление обьекта c помощью обьертки toString
   */
  public static String toString(Object obj, String defaultValue) {
    if (obj == null) {
      return defaultValue;
    }
    // The value returned by obj.toString() is passed through as it is.
    return obj.toString();
  }

  /**
   * Вернёт null если obj == null.
   *
   * @param obj любое значение.
   * @return строковое представление или null.
   */
  public static String toString(Object obj) {
    return toString(obj, null);
  }

  /**
   * Возвращает значение обработанное стандартной toBoolean, если типа значения в строке не окажется,
   * то будет возвращено значение по умолчанию.
   *
   * @param str           строка
   * @param defaultValue  значение по умолчанию
   *
   * @return boolean
   */
  public static Boolean toBoolean(String str, boolean defaultValue) {
    // Only "true" or "false" in any case are parsed; any other text, null or "" gives the default.
    return "true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str) ? Boolean.valueOf(str) : defaultValue;
  }

}
