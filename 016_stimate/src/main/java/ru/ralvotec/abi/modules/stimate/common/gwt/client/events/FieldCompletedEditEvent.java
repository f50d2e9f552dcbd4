/*
 * Carries the outcome of a finished field edit to handlers registered under TYPE: the edited
 * model, the filtered record value and whether a save is wanted. The event bus calls dispatch for
 * each handler of TYPE. Handlers then read the three values through the getters, which are fixed
 * at construction.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;

/**
 * Fired by a field when its edit is finished on the server side (a value chosen in a dialog or
 * changed by ABL). With needSave the model is to be saved, otherwise only refreshed.
 */
public class FieldCompletedEditEvent extends GwtEvent<FieldCompletedEditEvent.FieldCompletedEditEventHandler> {

  /**
   * One shared key for this event class; getAssociatedType returns it, so handlers added under
   * TYPE receive every instance.
   */
  public static final Type<FieldCompletedEditEvent.FieldCompletedEditEventHandler> TYPE = new Type<FieldCompletedEditEvent.FieldCompletedEditEventHandler>();
  private final Object model;
  private final RecordValueFiltered valueFiltered;
  /**
   * False unless the three-argument constructor is given true.
   */
  private final boolean needSave;

  public interface FieldCompletedEditEventHandler extends EventHandler {
    void onFieldCompletedEditEvent(FieldCompletedEditEvent event);
  }

  public interface HasFieldCompletedEditEventHandlers {
    HandlerRegistration addFieldCompletedEditEventHandler(
        FieldCompletedEditEvent.FieldCompletedEditEventHandler handler);
  }

  /**
   * Refresh-only form: delegates with needSave false, so isNeedSave answers false.
   */
  public FieldCompletedEditEvent(Object model, RecordValueFiltered valueFiltered) {
    this(model, valueFiltered, false);
  }

  public FieldCompletedEditEvent(Object model, RecordValueFiltered valueFiltered, boolean needSave) {
    this.model = model;
    this.valueFiltered = valueFiltered;
    this.needSave = needSave;
  }

  @Override
  public Type<FieldCompletedEditEvent.FieldCompletedEditEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(FieldCompletedEditEvent.FieldCompletedEditEventHandler handler) {
    handler.onFieldCompletedEditEvent(this);
  }

  public Object getModel() {
    return model;
  }

  public RecordValueFiltered getValueFiltered() {
    return valueFiltered;
  }

  public boolean isNeedSave() {
    return needSave;
  }

}
