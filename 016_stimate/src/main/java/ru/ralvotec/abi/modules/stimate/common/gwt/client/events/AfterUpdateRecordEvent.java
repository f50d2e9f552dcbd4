/*
 * GWT event that carries the id of a record after it has been updated. Handlers register through
 * the nested Has interface, and the event bus calls dispatch once for each handler registered
 * under TYPE.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class AfterUpdateRecordEvent extends GwtEvent<AfterUpdateRecordEvent.AfterUpdateRecordEventHandler> {

  /**
   * One type key shared by all instances; handlers registered under it receive every fired event.
   */
  public static final Type<AfterUpdateRecordEvent.AfterUpdateRecordEventHandler> TYPE = new Type<AfterUpdateRecordEvent.AfterUpdateRecordEventHandler>();
  /**
   * Set once in the constructor; null is not rejected.
   */
  private final String id;

  public interface AfterUpdateRecordEventHandler extends EventHandler {
    void onAfterUpdateRecordEvent(AfterUpdateRecordEvent event);
  }

  public interface HasAfterUpdateRecordEventHandlers {
    public HandlerRegistration addAfterUpdateRecordEventHandler(
        AfterUpdateRecordEvent.AfterUpdateRecordEventHandler handler);
  }

  public AfterUpdateRecordEvent(String id) {
    this.id = id;
  }

  @Override
  public Type<AfterUpdateRecordEvent.AfterUpdateRecordEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(AfterUpdateRecordEvent.AfterUpdateRecordEventHandler handler) {
    handler.onAfterUpdateRecordEvent(this);
  }

  /**
   * @return the id
   */
  public String getId() {
    return id;
  }

}
