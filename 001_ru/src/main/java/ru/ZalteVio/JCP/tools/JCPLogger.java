/*
 * Exposes the provider's log as static methods that forward to one logger, which LoggingFactory
 * makes when the class loads. Levels are fixed here for trace(String) at FINE and the subTrace
 * family at FINER; other calls leave the level to the logger. With BasicLogger, each method must
 * forward in one direct call. BasicLogger takes the caller from a fixed stack depth, so an extra
 * frame would record this class instead of the real caller.
 */
package ru.ZalteVio.JCP.tools;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import ru.ZalteVio.JCP.tools.logger.DefaultLoggerInterface;
import ru.ZalteVio.JCP.tools.logger.LoggingFactory;

/**
 * Журнал JCP (логгер "ru.ZalteVio.JCP"): статические методы, передающие запись
 * журналу текущей платформы.
 */
public final class JCPLogger {

    public static final String LOGGER_NAME = "ru.ZalteVio.JCP";

    /**
     * Every static method writes through this one instance.
     */
    private static final DefaultLoggerInterface logger = LoggingFactory.createLogger(LOGGER_NAME);

    private JCPLogger() {
    }

    public static void fatal(String s) { logger.fatal(s); }

    public static void fatal(String s, Throwable throwable) { logger.fatal(s, throwable); }

    public static void error(String s) { logger.error(s); }

    public static void error(Throwable throwable) { logger.error(throwable); }

    public static void error(String s, Throwable throwable) { logger.error(s, throwable); }

    /**
     * Only this trace overload passes a level; the two-argument trace overloads let the logger
     * choose it.
     */
    public static void trace(String s) { logger.trace(Level.FINE, s); }

    public static void trace(String s, Throwable throwable) { logger.trace(s, throwable); }

    public static void trace(String s, Object object) { logger.trace(s, object); }

    /**
     * The subTrace overloads log at FINER, below the FINE of trace, so they show only when the
     * logger is set finer.
     */
    public static void subTrace(String s) { logger.subTrace(Level.FINER, s); }

    public static void subTrace(String s, Throwable throwable) { logger.subTrace(Level.FINER, s, throwable); }

    public static void subTrace(String s, Object object) { logger.subTrace(Level.FINER, s, object); }

    public static void subTraceArray(String s, byte[] bytes) { logger.subTraceArray(Level.FINER, s, bytes); }

    public static void subTraceArray(String s, int[] ints) { logger.subTraceArray(Level.FINER, s, ints); }

    public static void enter() { logger.enter(); }

    public static void enter(Object object) { logger.enter(object); }

    public static void enter(Object object, Object object1) { logger.enter(object, object1); }

    public static void enter(Object object, Object object1, Object object2) { logger.enter(object, object1, object2); }

    public static void exit() { logger.exit(); }

    public static void exit(Object object) { logger.exit(object); }

    public static void thrown(Throwable throwable) { logger.thrown(throwable); }

    public static void subEnter() { logger.subEnter(); }

    public static void subEnter(Object object) { logger.subEnter(object); }

    public static void subEnter(Object object, Object object1) { logger.subEnter(object, object1); }

    public static void subExit() { logger.subExit(); }

    public static void subExit(Object object) { logger.subExit(object); }

    public static void subThrown(Throwable throwable) { logger.subThrown(throwable); }

    public static void pref(Preferences preferences, String s, Object object) { logger.pref(preferences, s, object); }

    /**
     * For exceptions that are caught and not rethrown, as in LocalMutex and StreamPump.
     */
    public static void ignoredException(Throwable throwable) { logger.ignoredException(throwable); }

    public static void ignoredException(String s, Throwable throwable) { logger.ignoredException(s, throwable); }

    public static void info(String s) { logger.INFO(s); }

    /**
     * Passes the buffer on; with BasicLogger it is hex-dumped only at FINEST.
     */
    public static void dump(String s, ByteBuffer byteBuffer) { logger.dump(s, byteBuffer); }
}
