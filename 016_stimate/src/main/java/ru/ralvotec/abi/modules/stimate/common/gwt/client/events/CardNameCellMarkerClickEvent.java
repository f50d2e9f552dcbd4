/*
 * GWT event that carries a card property for a click on a card-name cell marker, delivered to
 * handlers registered under TYPE through the nested Has interface.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.CardProperty;

public class CardNameCellMarkerClickEvent
    extends GwtEvent<CardNameCellMarkerClickEvent.CardNameCellMarkerClickEventHandler> {
  public static final Type<CardNameCellMarkerClickEventHandler> TYPE = new Type<CardNameCellMarkerClickEventHandler>();
  /**
   * Fixed at construction and passed unchanged to each handler.
   */
  private final CardProperty prop;

  public CardNameCellMarkerClickEvent(CardProperty prop) {
    super();
    this.prop = prop;
  }


  @Override
  public Type<CardNameCellMarkerClickEventHandler> getAssociatedType() {
    return TYPE;
  }

  /**
   * @return the prop
   */
  public CardProperty getProp() {
    return prop;
  }

  @Override
  protected void dispatch(CardNameCellMarkerClickEventHandler handler) {
    // Each registered handler receives this same instance, so all handlers see the same card
    // property.
    handler.onCardNameCellMarkerClickEvent(this);
  }

  public interface HasCardNameCellMarkerClickEventHandlers {
    public HandlerRegistration addCardNameCellMarkerClickEventHandler(
        CardNameCellMarkerClickEventHandler handler);
  }

  public interface CardNameCellMarkerClickEventHandler extends EventHandler {
    void onCardNameCellMarkerClickEvent(CardNameCellMarkerClickEvent event);
  }

}
