/*
 * Signals that a Stimate dialog was hidden, optionally recording which predefined button caused
 * it. Listeners obtain the key from getType and receive the event through onStimateDialogHide.
 * getHideButtonId turns the stored button into an id via StimateDialogButtons, and getSource
 * narrows the source to a GXT Component.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.Component;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialogButtons;

public class StimateDialogHideEvent extends GwtEvent<StimateDialogHideEvent.StimateDialogHideHandler> {
    private static com.google.gwt.event.shared.GwtEvent.Type<StimateDialogHideEvent.StimateDialogHideHandler> TYPE;

    public interface StimateDialogHideHandler extends EventHandler {
        void onStimateDialogHide(StimateDialogHideEvent event);
    }

    public interface HasStimateDialogHideHandlers {
        HandlerRegistration addStimateDialogHideHandler(StimateDialogHideEvent.StimateDialogHideHandler handler);
    }

    /**
     * Creates the key on the first call and returns that same object afterward, so every
     * registration and firing shares one key.
     */
    public static GwtEvent.Type<StimateDialogHideHandler> getType() {
        if (TYPE == null) {
            TYPE = new GwtEvent.Type<StimateDialogHideHandler>();
        }
        return TYPE;
    }

    private final StimateDialogButtons.StimatePredefinedButton hideButton;

    /**
     * Leaves hideButton null; callers of getHideButton must handle that case.
     */
    public StimateDialogHideEvent() {
        this.hideButton = null;
    }

    public StimateDialogHideEvent(StimateDialogButtons.StimatePredefinedButton value) {
        this.hideButton = value;
    }

    @Override
    public GwtEvent.Type<StimateDialogHideEvent.StimateDialogHideHandler> getAssociatedType() {
        return TYPE;
    }

    public StimateDialogButtons.StimatePredefinedButton getHideButton() {
        return hideButton;
    };

    /**
     * The cast throws ClassCastException if the event was fired from a source that is not a
     * Component.
     */
    @Override
    public Component getSource() {
        return (Component) super.getSource();
    }

    @Override
    protected void dispatch(StimateDialogHideEvent.StimateDialogHideHandler handler) {
        handler.onStimateDialogHide(this);
    }

    public String getHideButtonId() {
        return StimateDialogButtons.getId(hideButton);
    }
}
