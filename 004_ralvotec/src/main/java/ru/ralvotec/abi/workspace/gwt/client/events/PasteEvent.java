/*
 * Wraps the browser's "paste" DOM event so widgets can register typed handlers. dispatch routes
 * each event to onPasteEvent.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.HandlerRegistration;

public class PasteEvent extends DomEvent<PasteEvent.PasteEventHandler> {
    /**
     * Built with the event name and a shared PasteEvent instance, which GWT's DomEvent reuses when
     * firing native paste events.
     */
    public static final DomEvent.Type<PasteEvent.PasteEventHandler> TYPE = new DomEvent.Type("paste", new PasteEvent());

    public PasteEvent() {
    }

    public DomEvent.Type<PasteEvent.PasteEventHandler> getAssociatedType() {
        return TYPE;
    }

    protected void dispatch(PasteEvent.PasteEventHandler handler) {
        handler.onPasteEvent(this);
    }

    /**
     * For widgets that accept paste handlers. The returned registration removes the handler.
     */
    public interface HasPasteEventHandlers {
        HandlerRegistration addPasteEventHandler(PasteEvent.PasteEventHandler handler);
    }

    public interface PasteEventHandler extends EventHandler {
        void onPasteEvent(PasteEvent event);
    }
}
