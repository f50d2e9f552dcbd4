/*
 * Prints or returns the current thread's call stack without creating a throwable, reading it from
 * Thread.getAllStackTraces. doWithStackElemets drops the frames of the capture itself and of this
 * class's entry points, then passes each remaining frame to a callback. The print overloads and
 * asString differ only in where the tab-prefixed lines go.
 */
package ru.ralvotec.common.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import ru.ralvotec.common.shared.Invokable;

public class StackTrace {
  private StackTrace() {}

  private static void doWithStackElemets(final Invokable<StackTraceElement> function) {
    // The map holds a snapshot of every live thread; only the current thread's entry is used.
    final Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
    final StackTraceElement[] elements = allStackTraces.get(Thread.currentThread());
    for (final StackTraceElement element : elements) {
      // Frames of getAllStackTraces and dumpThreads belong to the capture, not to the caller.
      if (Thread.class.getName().equals(element.getClassName())) {
        if ("dumpThreads".equals(element.getMethodName())
            || "getAllStackTraces".equals(element.getMethodName())) {
          continue;
        }
      } else {
        // Only this class's doWithStackElemets, print and asString frames are skipped, so the
        // output begins at the caller.
        if (StackTrace.class.getName().equalsIgnoreCase(element.getClassName())
            && ("doWithStackElemets".equals(element.getMethodName())
                || "print".equals(element.getMethodName())
                || "asString".equals(element.getMethodName()))) {
          continue;
        }
      }
      function.invoke(element);
    }
  }

  public static void print() {
    print(System.out);
  }

  public static void print(final PrintStream printStream) {
    doWithStackElemets(new Invokable<StackTraceElement>() {
      @Override
      public void invoke(final StackTraceElement input) {
        printStream.println("\t" + input);
      }
    });
  }

  public static void print(final Writer writer) {
    doWithStackElemets(new Invokable<StackTraceElement>() {
      @Override
      public void invoke(final StackTraceElement input) {
        try {
          writer.write("\t" + input + "\n");
        } catch (final IOException e) {
          // Rethrown unchecked, which stops the walk at the first frame that fails to write.
          throw new RuntimeException("StackTrace element [" + input + "] write error", e);
        }
      }
    });
  }

  public static String asString() {
    // Writing to a StringWriter does not throw IOException, so asString never reaches the error
    // path in print(Writer).
    final StringWriter writer = new StringWriter();
    print(writer);
    return writer.toString();
  }
}
