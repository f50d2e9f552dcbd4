package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;

/**
 * Fired by the fast search field of a grid column header when the user asks to find the text.
 */
@SuppressWarnings("rawtypes")
public class FastSearchEvent extends GwtEvent<FastSearchEvent.FastSearchEventHandler> {

  public static final Type<FastSearchEvent.FastSearchEventHandler> TYPE = new Type<FastSearchEvent.FastSearchEventHandler>();
  private final ColumnConfig columnConfig;
  private final String text;
  private final boolean textChanged;

  public interface FastSearchEventHandler extends EventHandler {
    void onFastSearchEvent(FastSearchEvent event);
  }

  public interface HasFastSearchEventHandlers {
    HandlerRegistration addFastSearchEventHandler(FastSearchEvent.FastSearchEventHandler handler);
  }

  /**
   * @param textChanged false when the same text is searched again, so the search goes on from the
   *                    selected record
   */
  public FastSearchEvent(ColumnConfig<?, ?> columnConfig, String text, boolean textChanged) {
    this.columnConfig = columnConfig;
    this.text = text;
    this.textChanged = textChanged;
  }

  @Override
  public Type<FastSearchEvent.FastSearchEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(FastSearchEvent.FastSearchEventHandler handler) {
    handler.onFastSearchEvent(this);
  }

  public ColumnConfig getColumnConfig() {
    return columnConfig;
  }

  public String getText() {
    return text;
  }

  public boolean isTextChanged() {
    return textChanged;
  }

}
