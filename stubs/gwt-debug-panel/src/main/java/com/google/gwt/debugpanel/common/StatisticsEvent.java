package com.google.gwt.debugpanel.common;

import java.util.Iterator;

/**
 * Stand-in for the GWT debug panel library (not served by any registry): a GWT lightweight-metrics event
 * ({@code $stats}) as received by the host page. Only the members the project calls.
 */
public interface StatisticsEvent {

  String getModuleName();

  String getSubSystem();

  String getEventGroupKey();

  double getMillis();

  /**
   * Any other property of the event ({@code type}, {@code method}, {@code className}...): a String, Double or
   * Boolean, or null when absent.
   */
  Object getExtraParameter(String name);

  Iterator<String> getExtraParameterNames();
}
