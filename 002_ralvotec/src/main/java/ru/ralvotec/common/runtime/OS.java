package ru.ralvotec.common.runtime;

import java.util.Locale;

/**
 * Operating system families the application tells apart.
 */
public enum OS {
    Windows,
    Linux,
    MacOS,
    Other;

    /**
     * Detects the current OS from the "os.name" system property.
     */
    public static OS current() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return Windows;
        }
        if (name.contains("linux")) {
            return Linux;
        }
        if (name.contains("mac")) {
            return MacOS;
        }
        return Other;
    }
}
