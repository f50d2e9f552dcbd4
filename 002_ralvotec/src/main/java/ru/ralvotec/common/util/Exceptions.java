/*
 * Helpers for unwrapping and printing exceptions, with GWT client code in mind. The
 * @GwtIncompatible methods are server-only, while stackTraceToString also runs in compiled
 * JavaScript, where it uses a compact format. unwrap undoes wrapWithUnchecked as well as the
 * reflection wrappers added by Method.invoke and proxies.
 */
package ru.ralvotec.common.util;

import com.google.common.base.Throwables;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.core.shared.SerializableThrowable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Optional;

public final class Exceptions {

  @GwtIncompatible
  public static Throwable unwrap(final Throwable throwable) {
    // A wrapper from wrapWithUnchecked is peeled by exactly one level, even if its cause is itself
    // a reflection wrapper.
    if (throwable instanceof UncheckedThrowableWrapper) {
      final UncheckedThrowableWrapper wrapper = (UncheckedThrowableWrapper) throwable;
      return wrapper.getCause();
    } else if (throwable instanceof InvocationTargetException
        || throwable instanceof UndeclaredThrowableException) {
      // The causal chain starts with the throwable itself, so InvocationTargetException, then
      // UndeclaredThrowableException, then IOException yields the IOException; if the chain holds
      // only those two wrapper types, the original is returned.
      final Optional<Throwable> firstConcreteException = Throwables.getCausalChain(throwable)
          .stream()
          .filter(ex -> !(ex instanceof InvocationTargetException)
              && !(ex instanceof UndeclaredThrowableException))
          .findFirst();
      if (firstConcreteException.isPresent()) {
        return firstConcreteException.get();
      } else {
        return throwable;
      }
    } else {
      return throwable;
    }
  }

  @GwtIncompatible
  public static UncheckedThrowableWrapper wrapWithUnchecked(final Throwable throwable) {
    return new UncheckedThrowableWrapper(throwable);
  }

  public static String stackTraceToString(final Throwable e) {
    // Tracing throwable to string
    final StringBuilder details = new StringBuilder();
    Throwable throwable = e;
    boolean indent = false;
    while (throwable != null) {
      // In production-mode JavaScript, each cause is indented and shown by type name and message;
      // otherwise the throwable's toString is used.
      if (GWT.isProdMode()) {
        if (indent)
          details.append("  ");
        details.append(formatExceptionMessage(throwable) + "\n");
      } else {
        details.append(throwable.toString() + "\n");
      }

      for (final StackTraceElement stackTraceElement : throwable.getStackTrace()) {
        final String lineStr = stackTraceElement.toString();
        // Frames from the stack capture itself are skipped, so only the caller's frames remain.
        if (lineStr.contains(".$collect(JsArrayString")) {
          continue;
        }
        if (lineStr.contains("StackTraceCreator")) {
          continue;
        }
        if (lineStr.contains(".fillInStackTrace")) {
          continue;
        }
        details.append("    " + stackTraceElement + "\n");
      }
      throwable = throwable.getCause();
      if (throwable != null) {
        details.append("Caused by: ");
        indent = true;
      }
    }
    return details.toString();
  }

  private static String formatExceptionMessage(final Throwable t) {
    String name = t.getClass().getName();
    // A SerializableThrowable reports the type name of the exception it stands for rather than its
    // own class.
    if (t instanceof SerializableThrowable) {
      final SerializableThrowable st = (SerializableThrowable) t;
      name = st.getDesignatedType();
    }
    // Only simple message
    return name + ": " + t.getMessage();
  }
}
