package ru.ralvotec.common.shared.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Wraps the value in double quotes, escaping backslashes and double quotes inside it, so it can
     * be written as a Java/JavaScript string literal.
     */
    public static String doubleQuote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
