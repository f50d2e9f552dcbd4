package ru.ralvotec.abi.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Событие происходит при выборе ячейки в LongList
 */
public final class CellHighlightedEvent extends GwtEvent<CellHighlightedEvent.CellHighlightedEventHandler> {

    /**
     * Created lazily by getType; getAssociatedType returns this field directly, so it is null
     * until getType has been called.
     */
    private static com.google.gwt.event.shared.GwtEvent.Type<CellHighlightedEvent.CellHighlightedEventHandler> TYPE;
    
    /**
     * The row that was highlighted.
     */
    private final int row;

    
    @Override
    protected final void dispatch(final CellHighlightedEvent.CellHighlightedEventHandler handler) {
        handler.onCellHighlighted(this);
    }

    /**
     * Handlers must register through this method so the type exists before any event is fired.
     */
    public static Type<CellHighlightedEvent.CellHighlightedEventHandler> getType() {
        
        if (TYPE == null) {
            TYPE = new Type<CellHighlightedEvent.CellHighlightedEventHandler>();
            }
        
        return TYPE;
        
    }

    /**
     * Constructor.
     *
     * @param row The row that was highlighted.
     */
    public CellHighlightedEvent(final int row) {
        this.row = row;
    }

    /**
     * Gets the {@link Type} associated with this event.
     *
     * @return returns the handler type
     */
    @Override
    public Type<CellHighlightedEvent.CellHighlightedEventHandler> getAssociatedType() {
        return TYPE;
        
    }

    /**
     * Gets the row that was highlighted.
     *
     * @return the row
     */
    public int getRow() {
        return row;
    }

    /**
     * Handler interface.
     */
    public interface CellHighlightedEventHandler extends EventHandler {

        void onCellHighlighted(final CellHighlightedEvent event);

    }
}
