/*
 * Carries a change of state of a selectable value through a GWT event bus. The constructor
 * captures the model, the previous and new StateBoxState and the field metadata, and dispatch
 * hands the event to a registered StateValueChangedEventHandler through onStateValueChangedEvent.
 * Handlers find the event by the shared TYPE key. They read the payload back through the getters,
 * which cast the stored Object fields to whatever type the caller expects.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;

/**
 * Событие изменения значения в любой перечичлимой коллекции
 */
@SuppressWarnings("rawtypes")
public class StateValueChangedEvent extends GwtEvent<StateValueChangedEvent.StateValueChangedEventHandler> {

    /**
     * Handler interface for {@link StateValueChangedEvent} events.
     */
    public interface StateValueChangedEventHandler extends EventHandler {
        /**
         * Called when event is fired.
         * 
         * @param event
         *            the {@link StateValueChangedEvent} that was fired
         */
        void onStateValueChangedEvent(StateValueChangedEvent event);
    }

    /**
     * Implemented by objects that handle {@link StateValueChangedEvent} events.
     */
    public interface HasStateValueChangedEventHandlers {
        HandlerRegistration addStateValueChangedEventHandler(StateValueChangedEventHandler handler);
    }

    /**
     * One key shared by every instance; handlers must register under this same object to receive
     * the event.
     */
    public static final Type<StateValueChangedEventHandler> TYPE = new Type<>();

    private final Object model;
    private final StateBoxState prevState;
    private final StateBoxState newState;
    private final Object metadata;

    public StateValueChangedEvent(Object model, StateBoxState prevState, StateBoxState newState, Object metadata) {
        this.model = model;
        this.prevState = prevState;
        this.newState = newState;
        this.metadata = metadata;
    }

    @Override
    public Type<StateValueChangedEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(StateValueChangedEventHandler handler) {
        handler.onStateValueChangedEvent(this);
    }

    /**
     * The cast to T is erased, so nothing is checked here; a wrong T shows up as a
     * ClassCastException at the caller's use of the result.
     */
    public <T> T getModel() {
        return (T) model;
    }

    public StateBoxState getNewState() {
        return newState;
    }

    public StateBoxState getPrevState() {
        return prevState;
    }

    @Override
    public String toString() {
        // Null fields are left out of the text, so a default-constructed payload prints only the
        // class name and brackets.
        return "StateValueChangedEvent [" + (model != null ? "model=" + model + ", " : "")
                + (prevState != null ? "prevState=" + prevState + ", " : "")
                + (newState != null ? "newState=" + newState + ", " : "") + (metadata != null ? "metadata=" + metadata : "") + "]";
    }

	/**
	 * T erases to StimateFieldMetadata, so metadata of any other class fails the cast right here;
	 * null passes through.
	 */
	public <T extends StimateFieldMetadata> T getMetadata() {
		return (T) metadata;
	}
}
