/*
 * Handles only RestException. It reports the exception's message as the headline and its technical
 * details as the details text, instead of the default formatted report.
 */
package ru.ralvotec.abi.workspace.gwt.client.services.impl;

import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;
import ru.ralvotec.rest.RestException;

/**
 * Обработчик REST исключений
 */
public class RestExceptionHandler extends DefaultExceptionHandler {
  @Override
  public boolean accept(Throwable t) {
    return t instanceof RestException;
  }
  @Override
  public ExceptionInfo handle(Throwable t) {
    final RestException ex = (RestException)t;
    return new ExceptionInfo(ex.getMessage(), ex.getTechnicalDetails());
  }
}
