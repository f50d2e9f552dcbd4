package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

/**
 * Событие для рекалькуляции размеров окна печатной формы
 */
public class TransactionPrintFormResizeEvent extends GwtEvent<TransactionPrintFormResizeEvent.TransactionPrintFormResizeEventHandler> {

    /**
     * Handler interface for {@link TransactionPrintFormResizeEvent} events.
     */
    public interface TransactionPrintFormResizeEventHandler extends EventHandler {
        /**
         * Called when event is fired.
         * 
         * @param event the {@link TransactionPrintFormResizeEvent} that was fired
         */
        void onTransactionPrintFormAttach(TransactionPrintFormResizeEvent event);
    }

    /**
     * Implemented by objects that handle {@link TransactionPrintFormResizeEvent} events.
     */
    public interface HasTransactionPrintFormResizeEventHandlers {
        /**
         * Handlers added here are called when the print form window needs its size recalculated.
         */
        HandlerRegistration addTransactionPrintFormResizeEventHandler(
                TransactionPrintFormResizeEventHandler handler);
    }

    /**
     * Single type key shared by every instance of this event.
     */
    public static final Type<TransactionPrintFormResizeEventHandler> TYPE = new Type<>();

    /**
     * Carries no data; the event itself is the signal to recalculate.
     */
    public TransactionPrintFormResizeEvent() {
    }

    @Override
    public Type<TransactionPrintFormResizeEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(TransactionPrintFormResizeEventHandler handler) {
        // The handler method is named for attach, but it is the only callback this event
        // dispatches.
        handler.onTransactionPrintFormAttach(this);
    }

}
