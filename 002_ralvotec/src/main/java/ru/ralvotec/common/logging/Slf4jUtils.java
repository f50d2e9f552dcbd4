package ru.ralvotec.common.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

/**
 * SLF4J helpers. Levels can be set only when Logback is the bound implementation; otherwise the
 * calls do nothing.
 */
public final class Slf4jUtils {

    private Slf4jUtils() {
    }

    public static void setLoggerLevel(final Class<?> clazz, final Level level) {
        setLoggerLevel(clazz.getName(), level);
    }

    public static void setLoggerLevel(final String name, final Level level) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(name);
        if (logger instanceof Logger) {
            ((Logger) logger).setLevel(level);
        }
    }
}
