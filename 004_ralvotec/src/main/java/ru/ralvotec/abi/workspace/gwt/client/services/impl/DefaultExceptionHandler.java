/*
 * Builds the fallback report for any throwable: a fixed headline plus a details text that walks
 * the cause chain. In production mode each exception adds its escaped message and class name, and
 * a batch RPC exception is expanded into a numbered list of its inner causes. Otherwise each
 * exception adds toString and a filtered stack trace.
 */
package ru.ralvotec.abi.workspace.gwt.client.services.impl;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.StatusCodeException;

import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequestException;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionService;

/**
 * Обработчик любых исключений по-умолчанию
 */
public class DefaultExceptionHandler implements ExceptionService.ExceptionHandler {
  /**
   * Returns an empty string for StatusCodeException. For anything else it returns the message,
   * HTML-escaped and in bold, then the class name in parentheses. A null message becomes the text
   * "null" through String.valueOf.
   */
  protected String formatExceptionMessage(final Throwable t) {
    if (t instanceof StatusCodeException) 
      return "";
    else return "<b>" + SafeHtmlUtils.htmlEscape(String.valueOf(t.getMessage())) + "</b> (" + t.getClass().getName() + ")"; 
  }
  @Override
  public boolean accept(Throwable t) {
    return true;
  }
  @Override
  public ExceptionInfo handle(Throwable t) {
    final String message = "Ошибка в работе приложения";
    final StringBuilder details = new StringBuilder();
    details.append("Дополнительная информация:\n");
    Throwable throwable = t;
    boolean indent = false;
    while (throwable != null) {
      if (GWT.isProdMode()) {
        if (indent) {
          details.append("  ");
        }
        if (throwable instanceof BatchAsyncRequestException) {
          final BatchAsyncRequestException batchException = (BatchAsyncRequestException) throwable;
          details.append("\nОшибки в пакете RPC-запросов: <b>" + batchException.getClientMessage() + "</b>");
          if (batchException.getCauses() != null && batchException.getCauses().length > 0) {
            details.append("\n    Список ошибок из пакета запросов:");
            // Causes are numbered from 1, so a batch with two failures yields the lines "1: ..."
            // and "2: ...".
            for(int i=0; i < batchException.getCauses().length; i++) {
              details.append("\n      ");
              final Throwable cause = batchException.getCauses()[i];
              details.append((i + 1) + ": " + formatExceptionMessage(cause) + "\n"); 
            }
          }
        } else {
          details.append("\n" + formatExceptionMessage(throwable));
        }
      } else {
        details.append(throwable.toString() + "\n");
      }
      if (!GWT.isProdMode()) {
        final StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        for(final StackTraceElement element : stackTraceElements) {
          String entryText = element.toString();
          // Frames from the stack-capturing machinery itself are dropped, which leaves the frames
          // of the code that threw.
          if (!entryText.contains(".$collect(JsArrayString") && !entryText.contains("StackTraceCreator") && !entryText.contains(".fillInStackTrace")) {
            details.append("    " + element + "\n");
          }
        }
      }
      // The loop ends when the chain runs out. Each further cause gets a bold header and sets the
      // indent flag, but the indentation is applied only in production mode.
      throwable = throwable.getCause();
      if (throwable != null) {
        details.append("<b>Причины:</b> ");
        indent = true;
      }
    }
    return new ExceptionInfo(message, details.toString());
  }
}
