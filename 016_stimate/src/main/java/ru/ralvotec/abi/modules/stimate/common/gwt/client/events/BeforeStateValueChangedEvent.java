/*
 * Cancellable GWT event raised before a state value changes. It holds the model and the metadata
 * as untyped objects and returns them through generic getters, which cast them to whatever type
 * the caller assigns the result to.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.core.shared.event.CancellableEvent;

import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;

public class BeforeStateValueChangedEvent
    extends GwtEvent<BeforeStateValueChangedEvent.BeforeStateValueChangedEventHandler>
    implements CancellableEvent {

  public static final Type<BeforeStateValueChangedEventHandler> TYPE = new Type<BeforeStateValueChangedEventHandler>();
  /**
   * Defaults to false; handlers share this flag, and the last call to setCancelled decides it.
   */
  private boolean canceled;
  /**
   * Typed as Object so that any kind of model can be passed.
   */
  private final Object model;
  private final Object metadata;

  public interface BeforeStateValueChangedEventHandler extends EventHandler {
    void onBeforeStateValueChangedEvent(BeforeStateValueChangedEvent event);
  }

  public interface HasBeforeStateValueChangedEventHandlers {
    public HandlerRegistration addBeforeStateValueChangedEventHandler(
        BeforeStateValueChangedEventHandler handler);
  }

  public BeforeStateValueChangedEvent(Object model, Object metadata) {
    this.model = model;
    this.metadata = metadata;
  }

  @Override
  public Type<BeforeStateValueChangedEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(BeforeStateValueChangedEventHandler handler) {
    handler.onBeforeStateValueChangedEvent(this);
  }

  @Override
  public boolean isCancelled() {
    return canceled;
  }

  @Override
  public void setCancelled(boolean cancel) {
    this.canceled = cancel;
  }

  public <T> T getModel() {
    // Unchecked cast: the type comes from the assignment target, and a mismatch only shows up as a
    // ClassCastException where the result is used.
    return (T) model;
  }

  public <T extends StimateFieldMetadata> T getMetadata() {
    // Same unchecked cast, bounded to StimateFieldMetadata types; the constructor accepts any
    // object here.
    return (T) metadata;
  }
}
