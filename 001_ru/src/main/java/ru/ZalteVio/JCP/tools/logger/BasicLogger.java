/*
 * Adapts the logger interface to one java.util.logging Logger: each method picks a Level, formats
 * its message and calls log. log drops the record early when the level is off; otherwise it names
 * the source class and method from the call stack. Levels are not uniform: error(String) logs
 * WARNING but error(String, Throwable) logs SEVERE, enter/exit log at FINER and subEnter/subExit
 * at FINEST.
 */
package ru.ZalteVio.JCP.tools.logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import ru.ZalteVio.JCP.Util.HexDumpEncoder;
import ru.ZalteVio.JCP.tools.HexString;

/**
 * Журнал через java.util.logging: fatal/error - SEVERE/WARNING, trace - INFO/FINE,
 * subTrace - FINER (или заданный уровень), вход/выход из методов - FINER/FINEST.
 */
public final class BasicLogger implements DefaultLoggerInterface {

    private final Logger logger;

    public BasicLogger(String name, String resourceBundleName) {
        // Logger.getLogger returns the existing logger of that name if there is one, so all
        // instances for a name share its level and handlers.
        logger = Logger.getLogger(name, resourceBundleName);
    }

    private void log(Level level, String s, Throwable throwable) {
        // Checked before capturing the stack, which is the costly step.
        if (!logger.isLoggable(level)) {
            return;
        }
        // Кадр вызывающего: 0 - log, 1 - метод BasicLogger, 2 - JCPLogger, 3 - вызывающий.
        StackTraceElement[] st = new Throwable().getStackTrace();
        // Math.min keeps the index inside a short stack. Calling log from anything but a direct
        // BasicLogger method, or reaching BasicLogger other than through JCPLogger, would name the
        // wrong caller.
        StackTraceElement caller = st[Math.min(st.length - 1, 3)];
        logger.logp(level, caller.getClassName(), caller.getMethodName(), s, throwable);
    }

    public void fatal(String s) { log(Level.SEVERE, s, null); }

    public void fatal(String s, Throwable throwable) { log(Level.SEVERE, s, throwable); }

    public void error(String s) { log(Level.WARNING, s, null); }

    /**
     * A throwable without a message is logged with the text null.
     */
    public void error(Throwable throwable) { log(Level.WARNING, String.valueOf(throwable.getMessage()), throwable); }

    public void error(String s, Throwable throwable) { log(Level.SEVERE, s, throwable); }

    public void subTrace(Level level, String s) { log(level, s, null); }

    public void subTrace(Level level, String s, Throwable throwable) { log(level, s, throwable); }

    public void subTraceArray(Level level, String s, byte[] bytes) {
        // Checked here too so the hex text is built only when it will be logged; the check in log
        // comes after the formatting.
        if (logger.isLoggable(level)) {
            log(level, s + " :: " + HexString.toHex(bytes), null);
        }
    }

    public void subTraceArray(Level level, String s, int[] ints) {
        if (logger.isLoggable(level)) {
            log(level, s + " :: " + HexString.toHex(ints), null);
        }
    }

    /**
     * Unlike subTraceArray, this concatenates the message even when the level is off.
     */
    public void subTrace(Level level, String s, Object object) { log(level, s + " :: " + object, null); }

    public void trace(Level level, String s) { log(level, s, null); }

    public void trace(String s, Throwable throwable) { log(Level.FINE, s, throwable); }

    public void trace(String s, Object object) { log(Level.FINE, s + " :: " + object, null); }

    public void enter() { log(Level.FINER, "ENTRY", null); }

    public void enter(Object object) { log(Level.FINER, "ENTRY " + object, null); }

    public void enter(Object object, Object object1) { log(Level.FINER, "ENTRY " + object + " " + object1, null); }

    public void enter(Object object, Object object1, Object object2) {
        log(Level.FINER, "ENTRY " + object + " " + object1 + " " + object2, null);
    }

    public void exit() { log(Level.FINER, "RETURN", null); }

    public void exit(Object object) { log(Level.FINER, "RETURN " + object, null); }

    public void thrown(Throwable throwable) { log(Level.FINER, "THROW", throwable); }

    public void subEnter() { log(Level.FINEST, "ENTRY", null); }

    public void subEnter(Object object) { log(Level.FINEST, "ENTRY " + object, null); }

    public void subEnter(Object object, Object object1) { log(Level.FINEST, "ENTRY " + object + " " + object1, null); }

    public void subExit() { log(Level.FINEST, "RETURN", null); }

    public void subExit(Object object) { log(Level.FINEST, "RETURN " + object, null); }

    public void subThrown(Throwable throwable) { log(Level.FINEST, "THROW", throwable); }

    public void pref(Preferences preferences, String s, Object object) {
        // e.g. node path /a/b, key k and value 5 give "/a/b/k = 5"; a null node leaves just the
        // key.
        log(Level.CONFIG, (preferences == null ? "" : preferences.absolutePath() + "/") + s + " = " + object, null);
    }

    public void ignoredException(Throwable throwable) { log(Level.FINE, "ignored", throwable); }

    public void ignoredException(String s, Throwable throwable) { log(Level.FINE, s, throwable); }

    public void INFO(String s) { log(Level.INFO, s, null); }

    public void dump(String s, ByteBuffer byteBuffer) {
        if (logger.isLoggable(Level.FINEST)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The leading newline starts the dump on its own line below the message; if encoding
            // fails, nothing is logged.
            bos.write('\n');
            try {
                new HexDumpEncoder().encodeBuffer(byteBuffer, bos);
            } catch (IOException e) {
                return;
            }
            // The bytes are turned back into text with the platform default charset.
            log(Level.FINEST, s + new String(bos.toByteArray()), null);
        }
    }
}
