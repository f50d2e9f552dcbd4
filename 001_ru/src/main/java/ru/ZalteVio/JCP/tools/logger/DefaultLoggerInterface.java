/*
 * Declares the logging operations that callers use without depending on a concrete log system. It
 * holds no state and carries no code, so what each level, trace or dump call actually writes is
 * decided only by the implementing class.
 */
package ru.ZalteVio.JCP.tools.logger;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.prefs.Preferences;

/**
 * Методы журнала JCP: BasicLogger пишет через java.util.logging, AndroidLogger через android.util.Log.
 */
public interface DefaultLoggerInterface {

    void fatal(String s);

    void fatal(String s, Throwable throwable);

    void error(String s);

    void error(Throwable throwable);

    void error(String s, Throwable throwable);

    void subTrace(Level level, String s);

    void subTrace(Level level, String s, Throwable throwable);

    void subTraceArray(Level level, String s, byte[] bytes);

    void subTraceArray(Level level, String s, int[] ints);

    void subTrace(Level level, String s, Object object);

    void trace(Level level, String s);

    void trace(String s, Throwable throwable);

    void trace(String s, Object object);

    void enter();

    void enter(Object object);

    void enter(Object object, Object object1);

    void enter(Object object, Object object1, Object object2);

    void exit();

    void exit(Object object);

    /**
     * thrown and subThrown take only the throwable. The enter family takes at most three values
     * and the exit family at most one, so a caller with more values must combine them into one
     * object first.
     */
    void thrown(Throwable throwable);

    void subEnter();

    void subEnter(Object object);

    void subEnter(Object object, Object object1);

    void subExit();

    void subExit(Object object);

    void subThrown(Throwable throwable);

    void pref(Preferences preferences, String s, Object object);

    void ignoredException(Throwable throwable);

    void ignoredException(String s, Throwable throwable);

    void INFO(String s);

    void dump(String s, ByteBuffer byteBuffer);
}
