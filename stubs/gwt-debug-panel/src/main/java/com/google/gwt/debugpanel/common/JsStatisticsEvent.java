package com.google.gwt.debugpanel.common;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArrayString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the GWT debug panel library (not served by any registry): a statistics event over the
 * JavaScript object that GWT passed to {@code __gwtStatsEvent}.
 */
class JsStatisticsEvent implements StatisticsEvent {

  private final JavaScriptObject event;

  JsStatisticsEvent(JavaScriptObject event) {
    this.event = event;
  }

  @Override
  public String getModuleName() {
    return (String) getExtraParameter("moduleName");
  }

  @Override
  public String getSubSystem() {
    return (String) getExtraParameter("subSystem");
  }

  @Override
  public String getEventGroupKey() {
    // GWT names the start-up's groups and numbers an RPC's (its request id): either is read as text
    return getString(event, "evtGroup");
  }

  @Override
  public double getMillis() {
    Object millis = getExtraParameter("millis");
    return millis instanceof Double ? (Double) millis : 0;
  }

  @Override
  public Object getExtraParameter(String name) {
    return get(event, name);
  }

  @Override
  public Iterator<String> getExtraParameterNames() {
    JsArrayString keys = keys(event);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < keys.length(); i++) {
      String key = keys.get(i);
      if (!"moduleName".equals(key) && !"subSystem".equals(key) && !"evtGroup".equals(key) && !"millis".equals(key)) {
        names.add(key);
      }
    }
    return names.iterator();
  }

  private static native Object get(JavaScriptObject event, String name) /*-{
    var v = event[name];
    if (v === undefined || v === null) {
      return null;
    } else if (typeof v === 'number') {
      return @java.lang.Double::valueOf(D)(v);
    } else if (typeof v === 'boolean') {
      return @java.lang.Boolean::valueOf(Z)(v);
    }
    return String(v);
  }-*/;

  private static native String getString(JavaScriptObject event, String name) /*-{
    var v = event[name];
    return v === undefined || v === null ? null : String(v);
  }-*/;

  private static native JsArrayString keys(JavaScriptObject event) /*-{
    var result = [];
    for (var key in event) {
      if (event.hasOwnProperty(key)) {
        result.push(key);
      }
    }
    return result;
  }-*/;
}
