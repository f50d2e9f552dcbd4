/*
 * Asks handlers to show the values history of one parameter, carried as a StimateProperty fixed at
 * construction. Listeners register through HasShowParamValuesHistoryHandlers, and firing makes
 * dispatch call onShowParamValuesHistory on each handler under TYPE.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateProperty;

/**
 * Fired when the history icon of a historical parameter is clicked, to show the parameter's values
 * history.
 */
public class ShowParamValuesHistoryEvent extends GwtEvent<ShowParamValuesHistoryEvent.ShowParamValuesHistoryHandler> {

  /**
   * Shared key returned by getAssociatedType for every instance.
   */
  public static final Type<ShowParamValuesHistoryEvent.ShowParamValuesHistoryHandler> TYPE = new Type<ShowParamValuesHistoryEvent.ShowParamValuesHistoryHandler>();
  /**
   * The parameter whose history is requested; handlers read it through getProperty.
   */
  private final StimateProperty property;

  public interface ShowParamValuesHistoryHandler extends EventHandler {
    void onShowParamValuesHistory(ShowParamValuesHistoryEvent event);
  }

  public interface HasShowParamValuesHistoryHandlers {
    HandlerRegistration addShowParamValuesHistoryHandler(ShowParamValuesHistoryEvent.ShowParamValuesHistoryHandler handler);
  }

  /**
   * The property is stored as given, without a null check.
   */
  public ShowParamValuesHistoryEvent(StimateProperty property) {
    this.property = property;
  }

  @Override
  public Type<ShowParamValuesHistoryEvent.ShowParamValuesHistoryHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(ShowParamValuesHistoryEvent.ShowParamValuesHistoryHandler handler) {
    handler.onShowParamValuesHistory(this);
  }

  public StimateProperty getProperty() {
    return property;
  }

}
