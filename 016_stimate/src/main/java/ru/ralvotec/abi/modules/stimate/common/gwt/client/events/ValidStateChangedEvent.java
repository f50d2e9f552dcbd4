package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class ValidStateChangedEvent extends GwtEvent<ValidStateChangedEvent.ValidStateChangedEventHandler> {

    /**
     * Handler interface for {@link ValidStateChangedEvent} events.
     */
    public interface ValidStateChangedEventHandler extends EventHandler {
        /**
         * Called when event is fired.
         * 
         * @param event the {@link ValidStateChangedEvent} that was fired
         */
        void onValidStateChangedEvent(ValidStateChangedEvent event);
    }

    /**
     * Implemented by objects that handle {@link ValidStateChangedEvent} events.
     */
    public interface HasValidStateChangedEventHandlers {
        HandlerRegistration addValidStateChangedEventHandler(ValidStateChangedEventHandler handler);
    }

    /**
     * Shared type key; all handlers on a bus receive every validity change.
     */
    public static final Type<ValidStateChangedEventHandler> TYPE = new Type<>();

    private final boolean valid;

    /**
     * Only the new validity is carried, not the previous one.
     */
    public ValidStateChangedEvent(boolean valid) {
        this.valid = valid;
    }

    @Override
    public Type<ValidStateChangedEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(ValidStateChangedEventHandler handler) {
        handler.onValidStateChangedEvent(this);
    }

    public boolean isValid() {
        return valid;
    }
}
