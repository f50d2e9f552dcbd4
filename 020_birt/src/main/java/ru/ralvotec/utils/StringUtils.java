package ru.ralvotec.utils;

/**
 * Строковые утилиты обработчиков отчетов.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Склеивает две строки через разделитель; пустая часть пропускается вместе с разделителем.
     */
    public static String mergeStrings(String first, String second, String separator) {
        if (!isNotEmpty(first)) {
            return second;
        }
        if (!isNotEmpty(second)) {
            return first;
        }
        return first + separator + second;
    }
}
