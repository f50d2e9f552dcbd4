/*
 * Asks listeners to update a status bar with key-value text entries and a clear flag. Dispatch
 * forwards the event to onUpdateStatusBarEvent on handlers registered under TYPE.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import java.util.Map;

public class UpdateStatusBarEvent extends GwtEvent<UpdateStatusBarEvent.UpdateStatusBarEventHandler> {

    /**
     * Handler interface for {@link UpdateStatusBarEvent} events.
     */
    public interface UpdateStatusBarEventHandler extends EventHandler {
        /**
         * Called when event is fired.
         * 
         * @param event the {@link UpdateStatusBarEvent} that was fired
         */
        void onUpdateStatusBarEvent(UpdateStatusBarEvent event);
    }

    /**
     * Implemented by objects that handle {@link UpdateStatusBarEvent} events.
     */
    public interface HasUpdateStatusBarEventHandlers {
        HandlerRegistration addUpdateStatusBarEventHandler(UpdateStatusBarEventHandler handler);
    }

    public static final Type<UpdateStatusBarEventHandler> TYPE = new Type<>();

    /**
     * Stored as the caller's reference without copying, so later changes to that map are visible
     * to handlers, and getInfo returns that same map.
     */
    private final Map<String, String> info;
    private final boolean clear;

    /**
     * Neither argument is checked, so info may arrive at handlers as null.
     */
    public UpdateStatusBarEvent(Map<String, String> info, boolean clear) {
        this.info = info;
        this.clear = clear;
    }

    @Override
    public Type<UpdateStatusBarEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(UpdateStatusBarEventHandler handler) {
        handler.onUpdateStatusBarEvent(this);
    }

    public Map<String, String> getInfo() {
        return info;
    }

    public boolean isClear() {
        return this.clear;
    }
}
