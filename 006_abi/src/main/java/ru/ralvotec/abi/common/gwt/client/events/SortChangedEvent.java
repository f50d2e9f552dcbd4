/*
 * GWT event carrying a sort state as a list of SortInfoBean, with the handler interface and the
 * source interface used to subscribe to it.
 */
package ru.ralvotec.abi.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.data.shared.SortInfoBean;

import java.util.List;

public class SortChangedEvent extends GwtEvent<SortChangedEvent.SortChangedEventHandler> {

    /**
     * Public and not final; getType and getAssociatedType both read this field, so handlers
     * receive the event only if registered under the Type it holds when the event fires.
     */
    public static GwtEvent.Type<SortChangedEventHandler> TYPE = new Type<SortChangedEventHandler>();

    /**
     * Package-private and assigned as given without copying, so later changes to the caller's list
     * show through getSortState.
     */
    List<SortInfoBean> sortState;

    public SortChangedEvent(List<SortInfoBean> sortState) {
        this.sortState = sortState;
    }

    public List<SortInfoBean> getSortState() {
        return sortState;
    }
    
    /**
     * Creates a Type only when TYPE is null; since the field is set when the class loads, it
     * normally returns that same instance.
     */
    public static com.google.gwt.event.shared.GwtEvent.Type<SortChangedEventHandler> getType() {

        if (TYPE == null) {
            TYPE = new Type<SortChangedEventHandler>();
            }

        return TYPE;

    }

    @Override
    public GwtEvent.Type<SortChangedEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(SortChangedEventHandler handler) {
        handler.onSortEvent(this);
    }

    public interface SortChangedEventHandler extends EventHandler {
        void onSortEvent(SortChangedEvent event);
    }

    /**
     * Interface for sources of {@link SortChangedEvent} events.
     */
    public static interface HasSortEventHandlers {

        /**
         * Adds a {@link SortChangedEvent} handler.
         *
         * @param handler the sort changed handler
         * @return the registration for the event
         */
        HandlerRegistration addSortEventHandler(SortChangedEventHandler handler);

    }
}
