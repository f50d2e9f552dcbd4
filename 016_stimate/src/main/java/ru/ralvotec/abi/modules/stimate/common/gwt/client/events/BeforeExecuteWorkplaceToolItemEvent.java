/*
 * Cancellable GWT event raised before a workplace tool item is executed. It carries the tool
 * metadata, the additional parameters, and a fresh mutable map of context data. Handlers can put
 * entries into the context data or set the cancelled flag. Because the event object is shared by
 * all handlers, the code that fires it can read both after dispatch has finished.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.core.shared.event.CancellableEvent;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;

public class BeforeExecuteWorkplaceToolItemEvent extends GwtEvent<BeforeExecuteWorkplaceToolItemEvent.BeforeExecuteWorkplaceToolItemEventHandler>
  implements CancellableEvent {

  public static final Type<BeforeExecuteWorkplaceToolItemEventHandler> TYPE = new Type<>();
  /**
   * Not final but has no setter, so it changes only through the constructor.
   */
  private BaseToolMetadata toolItemMetadata;
  /**
   * Stored as passed and may be null; the getter returns the same reference, so a handler's
   * changes to the map reach the caller.
   */
  private Map<String, StimateIntermediateResponseParameter> additionalParams;
  /**
   * Starts empty for each event and is handed out directly by getContextData, so handlers fill it
   * in place.
   */
  private Map<String, String> contextData = new HashMap<>();
  /**
   * False until a handler sets it; every handler sees the same flag, so a later handler can clear
   * an earlier cancel.
   */
  private boolean cancelled;

  public interface BeforeExecuteWorkplaceToolItemEventHandler extends EventHandler {
    void onBeforeExecuteWorkplaceToolItemEvent(BeforeExecuteWorkplaceToolItemEvent event);
  }

  public interface HasBeforeExecuteWorkplaceToolItemEventHandlers {
    public HandlerRegistration addBeforeExecuteWorkplaceToolItemEventHandler(BeforeExecuteWorkplaceToolItemEventHandler handler);
  }

  public BeforeExecuteWorkplaceToolItemEvent(BaseToolMetadata toolItemMetadata, Map<String, StimateIntermediateResponseParameter> additionalParams) {
    this.toolItemMetadata = toolItemMetadata;
    this.additionalParams = additionalParams;
  }

  /**
   * @return the toolItemMetadata
   */
  public BaseToolMetadata getToolItemMetadata() {
    return toolItemMetadata;
  }

  /**
   * @return the additionalParams
   */
  public Map<String, StimateIntermediateResponseParameter> getAdditionalParams() {
    return additionalParams;
  }

  /**
   * @return the contextData
   */
  public Map<String, String> getContextData() {
    return contextData;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void setCancelled(boolean cancel) {
    // Each call overwrites the flag, so the last handler to call this decides the outcome.
    this.cancelled = cancel;
  }

  @Override
  public GwtEvent.Type<BeforeExecuteWorkplaceToolItemEvent.BeforeExecuteWorkplaceToolItemEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(BeforeExecuteWorkplaceToolItemEvent.BeforeExecuteWorkplaceToolItemEventHandler handler) {
    handler.onBeforeExecuteWorkplaceToolItemEvent(this);
  }
}
