/*
 * Keeps one process-wide reference to a frame, dialog or panel in a static field guarded by a
 * private lock, so the last setWindow call wins and getWindow or clear see a consistent value from
 * any thread.
 */
package ru.ZalteVio.JCP.ControlPane;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ActiveWindowHolder {
    private static Object window = null;
    private static final Object lock = new Object();

    public static final ActiveWindowHolder INSTANCE = new ActiveWindowHolder();

    private ActiveWindowHolder() {
    }

    public static void setWindow(JFrame frame) {
        synchronized (lock) {
            window = frame;
        }

    }

    public static void setWindow(JPanel frame) {
        synchronized (lock) {
            window = frame;

        }

    }

    public static void setWindow(JDialog frame) {
        synchronized (lock) {
            window = frame;
        }
    }

    public static void clear() {
        synchronized (lock) {
            window = null;
        }
    }

    /**
     * Returns Object, so callers must check which of the three types was stored; it is null before
     * any set and after clear.
     */
    public static Object getWindow() {
        synchronized (lock) {
            return window;
        }
    }
}
