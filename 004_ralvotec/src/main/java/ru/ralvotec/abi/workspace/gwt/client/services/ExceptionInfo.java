/*
 * A mutable holder describing a handled exception for display: a user message, technical details,
 * a name-value context and an ignore flag. Both constructors start with an empty context map, so
 * callers can put entries into getContext() until setContext replaces the map.
 */
package ru.ralvotec.abi.workspace.gwt.client.services;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Сведения об обработанном исключении для пользователя: сообщение, технические подробности, контекст
 * (пары имя-значение) и признак, что ошибку показывать не нужно.
 */
public class ExceptionInfo {

  private String message;

  private String details;

  /**
   * LinkedHashMap keeps the pairs in the order they were put, so the context shows in insertion
   * order.
   */
  private Map<String, String> context = new LinkedHashMap<>();

  private boolean ignore;

  public ExceptionInfo() {
  }

  public ExceptionInfo(String message, String details) {
    this.message = message;
    this.details = details;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getDetails() {
    return details;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public Map<String, String> getContext() {
    return context;
  }

  public void setContext(Map<String, String> context) {
    this.context = context;
  }

  public boolean isIgnore() {
    return ignore;
  }

  public void setIgnore(boolean ignore) {
    this.ignore = ignore;
  }
}
