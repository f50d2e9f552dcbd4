package com.google.gwt.debugpanel.common;

/**
 * Stand-in for the GWT debug panel library (not served by any registry): receives statistics events from
 * {@link GwtStatisticsEventSystem}.
 */
public interface StatisticsEventListener {

  void onStatisticsEvent(StatisticsEvent event);
}
