/*
 * Routes the library's logging calls to Android's Log, using one fixed tag and putting in front of
 * every line the class and method read from the call stack. Each public method first asks
 * Log.isLoggable whether its Android priority is enabled for that tag. Only then does it walk the
 * stack through captureCaller, build a line of the form 'Class.method :: text' and pass it to
 * Log.e, w, i, d or v. The logger keeps no mutable state, and captureCaller returns a new
 * CallerInfo for each message.
 */
package ru.ZalteVio.JCP.tools.logger;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import ru.ZalteVio.JCP.Util.HexDumpEncoder;
import ru.ZalteVio.JCP.tools.HexString;

public final class AndroidLogger implements DefaultLoggerInterface {

    /**
     * Both the isLoggable checks and the writes use this tag, so a single per-tag log level set on
     * the device controls all output of this class.
     */
    private static final String TAG = "JCP";

    // Takes the class and method of the stack frame three levels above this method.
    private CallerInfo captureCaller() {
        // Frame 0 is captureCaller, 1 is the public logging method and 2 is the code that called
        // it, so index 3 is the frame above that caller; a stack shallower than four frames throws
        // ArrayIndexOutOfBoundsException here.
        StackTraceElement caller = new Throwable().getStackTrace()[3];
        String className = caller.getClassName();
        String methodName = caller.getMethodName();
        return new CallerInfo(this, className, methodName);
    }

    @Override
    public void fatal(String s) {
        // The check comes before captureCaller, so a disabled priority costs no Throwable and no
        // stack walk; an emitted line reads like 'pkg.Foo.bar :: text'.
        if (Log.isLoggable(TAG, Log.ERROR)) {
            CallerInfo caller = captureCaller();
            Log.e(TAG, caller.className + "." + caller.methodName + " :: " + s);
        }
    }

    @Override
    public void fatal(String s, Throwable throwable) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            CallerInfo caller = captureCaller();
            Log.e(TAG, caller.className + "." + caller.methodName + " :: " + s);
        }
    }

    @Override
    public void error(String s) {
        // This goes to the WARN priority; among the error overloads, only the one taking both a
        // message and a throwable uses ERROR.
        if (Log.isLoggable(TAG, Log.WARN)) {
            CallerInfo caller = captureCaller();
            Log.w(TAG, caller.className + "." + caller.methodName + " :: " + s);
        }
    }

    @Override
    public void error(Throwable throwable) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            CallerInfo caller = captureCaller();
            // Only the exception message is logged, not its stack trace; a null message prints as
            // 'null', and a null throwable throws NullPointerException.
            Log.w(TAG, caller.className + "." + caller.methodName + " :: " + throwable.getMessage());
        }
    }

    @Override
    public void error(String s, Throwable throwable) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            CallerInfo caller = captureCaller();
            // This overload logs at ERROR and joins the label and the throwable's message as 'text
            // :: message'.
            Log.e(TAG, caller.className + "." + caller.methodName + " :: " + s + " :: " + throwable.getMessage());
        }
    }

    @Override
    public void subTrace(Level level, String s) {
        // DEBUG is below Android's default INFO threshold for a tag, so these lines appear only
        // after the tag's level is lowered.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + s);
        }
    }

    @Override
    public void subTrace(Level level, String s, Throwable throwable) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + s + " :: " + throwable.getMessage());
        }
    }

    @Override
    public void subTraceArray(Level level, String s, byte[] bytes) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            // The byte array is rendered through HexString.toHex and appended after the label.
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + s + " :: " + HexString.toHex(bytes));
        }
    }

    @Override
    public void subTraceArray(Level level, String s, int[] ints) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            // Int arrays use the other HexString.toHex overload in the same way.
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + s + " :: " + HexString.toHex(ints));
        }
    }

    @Override
    public void subTrace(Level level, String s, Object object) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            // The object is concatenated, so its toString is used, and a null object appears as
            // 'null'.
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + s + " :: " + object);
        }
    }

    @Override
    public void trace(Level level, String s) {
        // The trace variants use INFO, the default threshold, so they are emitted unless the tag's
        // level is raised.
        if (Log.isLoggable(TAG, Log.INFO)) {
            CallerInfo caller = captureCaller();
            Log.i(TAG, caller.className + "." + caller.methodName + " :: " + s);
        }
    }

    @Override
    public void trace(String s, Throwable throwable) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            CallerInfo caller = captureCaller();
            Log.i(TAG, caller.className + "." + caller.methodName + " :: " + s + " :: " + throwable.getMessage());
        }
    }

    @Override
    public void trace(String s, Object object) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            CallerInfo caller = captureCaller();
            Log.i(TAG, caller.className + "." + caller.methodName + " :: " + s + " :: " + object);
        }
    }

    @Override
    public void enter() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            // Because ' :: ' is followed by ' enter', the line carries two spaces, for example
            // 'pkg.Foo.bar ::  enter'; the exit and sub variants below follow the same pattern.
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + " enter");
        }
    }

    @Override
    public void enter(Object object) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + " enter :: " + object);
        }
    }

    @Override
    public void enter(Object object, Object object1) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + " enter :: " + object + " :: " + object1);
        }
    }

    @Override
    public void enter(Object object, Object object1, Object object2) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            // Each argument is joined with ' :: ' in order, so three arguments a, b, c give 'enter
            // :: a :: b :: c'.
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + " enter :: " + object + " :: " + object1 + " :: " + object2);
        }
    }

    @Override
    public void exit() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + " exit");
        }
    }

    @Override
    public void exit(Object object) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + " exit :: " + object);
        }
    }

    @Override
    public void thrown(Throwable throwable) {
        // Like error(Throwable), this logs only the message, at WARN.
        if (Log.isLoggable(TAG, Log.WARN)) {
            CallerInfo caller = captureCaller();
            Log.w(TAG, caller.className + "." + caller.methodName + " :: " + throwable.getMessage());
        }
    }

    @Override
    public void subEnter() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + " sub enter");
        }
    }

    @Override
    public void subEnter(Object object) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + " sub enter :: " + object);
        }
    }

    @Override
    public void subEnter(Object object, Object object1) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + " sub enter :: " + object + " :: " + object1);
        }
    }

    @Override
    public void subExit() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + " sub exit");
        }
    }

    @Override
    public void subExit(Object object) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + " sub exit :: " + object);
        }
    }

    @Override
    public void subThrown(Throwable throwable) {
        // Unlike thrown, the sub-level variant logs at DEBUG.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + throwable.getMessage());
        }
    }

    @Override
    public void pref(Preferences preferences, String s, Object object) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            CallerInfo caller = captureCaller();
            // Prints the Preferences object's own toString, followed by the key and value as 'key
            // = value'.
            Log.i(TAG, caller.className + "." + caller.methodName + " :: " + preferences + " :: " + s + " = " + object);
        }
    }

    @Override
    public void ignoredException(Throwable throwable) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            // Ignored exceptions are logged at DEBUG, so they are hidden at the default level.
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + throwable.getMessage());
        }
    }

    @Override
    public void ignoredException(String s, Throwable throwable) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            Log.d(TAG, caller.className + "." + caller.methodName + " :: " + s + " :: " + throwable.getMessage());
        }
    }

    @Override
    public void INFO(String s) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            CallerInfo caller = captureCaller();
            // Takes the same INFO path as trace(Level, String).
            Log.i(TAG, caller.className + "." + caller.methodName + " :: " + s);
        }
    }

    @Override
    public void dump(String s, ByteBuffer byteBuffer) {
        // The gate is DEBUG, but the write below uses Log.v, the VERBOSE priority.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CallerInfo caller = captureCaller();
            HexDumpEncoder h = new HexDumpEncoder();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // A leading newline puts the hex dump on lines below the 'Class.method :: label'
            // prefix.
            bos.write('\n');

            try {
                // encodeBuffer writes into the in-memory stream; if it throws IOException, the
                // empty catch swallows it and nothing is logged for this dump.
                h.encodeBuffer(byteBuffer, bos);
                // new String decodes the encoded bytes with the platform default charset.
                Log.v(TAG, caller.className + "." + caller.methodName + " :: " + s + new String(bos.toByteArray()));
            } catch (IOException e) {
            }
        }
    }

}
