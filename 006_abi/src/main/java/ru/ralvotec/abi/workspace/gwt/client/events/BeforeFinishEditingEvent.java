/*
 * A payload-free GWT event: handlers register under the shared TYPE key, and when the event is
 * fired the bus calls dispatch once per handler, which forwards the event to
 * onBeforeFinishEditingEvent.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class BeforeFinishEditingEvent extends GwtEvent<BeforeFinishEditingEvent.BeforeFinishEditingEventHandler> {

    /**
     * The event bus matches handlers to fired events by this one static instance, so
     * getAssociatedType must return it.
     */
    public static final Type<BeforeFinishEditingEventHandler> TYPE = new Type<BeforeFinishEditingEventHandler>();
    
    @Override
    public GwtEvent.Type<BeforeFinishEditingEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(BeforeFinishEditingEventHandler handler) {
        handler.onBeforeFinishEditingEvent(this);
    }
    
    public interface HasBeforeFinishEditingEventHandlers {
        public HandlerRegistration addBeforeFinishEditingEventHandler(BeforeFinishEditingEventHandler handler);
    }   
    
    public interface BeforeFinishEditingEventHandler extends EventHandler {
        public void onBeforeFinishEditingEvent(BeforeFinishEditingEvent event);
    }
}
