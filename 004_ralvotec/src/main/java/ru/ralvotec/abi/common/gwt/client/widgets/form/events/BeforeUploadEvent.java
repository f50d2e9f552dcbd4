/*
 * A GWT event with no payload: TYPE keys handler registration, and dispatch calls each registered
 * handler's onBeforeUploadEvent with the event. Sources expose registration through
 * HasBeforeUploadEventHandlers.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.form.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class BeforeUploadEvent extends GwtEvent<BeforeUploadEvent.BeforeUploadEventHandler> {
    /**
     * Handlers are looked up by this one shared Type instance, so it must stay a single static
     * value.
     */
    public static final GwtEvent.Type<BeforeUploadEvent.BeforeUploadEventHandler> TYPE = new Type();

    public BeforeUploadEvent(){
    }

    public Type<BeforeUploadEvent.BeforeUploadEventHandler> getAssociatedType() {
        return TYPE;
    }

    protected void dispatch(BeforeUploadEvent.BeforeUploadEventHandler handler) {
        handler.onBeforeUploadEvent(this);
    }

    public interface BeforeUploadEventHandler extends EventHandler {
        void onBeforeUploadEvent(BeforeUploadEvent event);
    }

    public interface HasBeforeUploadEventHandlers {
        HandlerRegistration addBeforeUploadEventHandler(BeforeUploadEventHandler handler);
    }
}
