package com.google.gwt.debugpanel.common;

import com.google.gwt.core.client.JavaScriptObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GWT debug panel library (not served by any registry). Delivers the GWT lightweight-metrics
 * events collected by the host page: the page defines {@code window.__gwtStatsEvent}, keeps every event in
 * the array {@code window.__stats} and passes each new one to {@code window.__stats_listener}, which this
 * class sets while it is enabled.
 */
public class GwtStatisticsEventSystem {

  private final List<StatisticsEventListener> listeners = new ArrayList<>();

  private boolean enabled;

  /**
   * @param replayHistory also deliver the events the page has collected so far
   */
  public void addListener(StatisticsEventListener listener, boolean replayHistory) {
    listeners.add(listener);
    if (replayHistory) {
      JsArrayOfEvents history = history();
      for (int i = 0; history != null && i < history.length(); i++) {
        listener.onStatisticsEvent(new JsStatisticsEvent(history.get(i)));
      }
    }
  }

  public void removeListener(StatisticsEventListener listener) {
    listeners.remove(listener);
  }

  public void enable(boolean enable) {
    this.enabled = enable;
    if (enable) {
      install();
    } else {
      uninstall();
    }
  }

  public void clearEventHistory() {
    JsArrayOfEvents history = history();
    if (history != null) {
      history.clear();
    }
  }

  private void dispatch(JavaScriptObject event) {
    if (!enabled) {
      return;
    }
    StatisticsEvent statisticsEvent = new JsStatisticsEvent(event);
    for (StatisticsEventListener listener : new ArrayList<>(listeners)) {
      listener.onStatisticsEvent(statisticsEvent);
    }
  }

  private native void install() /*-{
    var self = this;
    $wnd.__stats_listener = $entry(function(evt) {
      self.@com.google.gwt.debugpanel.common.GwtStatisticsEventSystem::dispatch(Lcom/google/gwt/core/client/JavaScriptObject;)(evt);
    });
  }-*/;

  private native void uninstall() /*-{
    $wnd.__stats_listener = null;
  }-*/;

  private static native JsArrayOfEvents history() /*-{
    return $wnd.__stats || null;
  }-*/;

  private static final class JsArrayOfEvents extends JavaScriptObject {

    protected JsArrayOfEvents() {
    }

    native int length() /*-{
      return this.length;
    }-*/;

    native JavaScriptObject get(int index) /*-{
      return this[index];
    }-*/;

    native void clear() /*-{
      this.length = 0;
    }-*/;
  }
}
