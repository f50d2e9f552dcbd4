package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.sencha.gxt.cell.core.client.form.TextInputCell;
import com.sencha.gxt.widget.core.client.form.PropertyEditor;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.Objects;

import ru.ralvotec.common.gwt.client.util.Timers;

/**
 * Special <code>com.sencha.gxt.widget.core.client.form.TextField</code> that allows to handle
 * onTypeAhead event situation. onTypeAhead fires with specific delay after latest typed character.
 * Any other event fired as usual.
 */
public class TypeAheadTextField extends TextField {
    /**
     * One timer is created lazily on the first key up and reused, so each new key up reschedules
     * it and only the last one within the delay fires.
     */
    private Timer typeAheadTimer;
    private String lastSeenText; // text at the last key up
    private boolean maybeSkipNextValueChangeEvent; // skip the next value change event if the text is unchanged
    private String lastNotifiedText; // text last reported by type-ahead
    private int typeAheadDelay = 500; // timing delay in ms

    /**
     * Returns the delay timeout before triggering the event.
     */
    public int getTypeAheadDelay() {
        return typeAheadDelay;
    }

    /**
     * Sets the delay timeout before triggering the event.
     */
    public void setTypeAheadDelay(int typeAheadDelay) {
        this.typeAheadDelay = typeAheadDelay;
    }

    public TypeAheadTextField() {
    }

    public TypeAheadTextField(TextInputCell cell, PropertyEditor<String> propertyEditor) {
        super(cell, propertyEditor);
    }

    public TypeAheadTextField(TextInputCell cell) {
        super(cell);
    }

    @Override
    public void onBrowserEvent(Event event) {
        super.onBrowserEvent(event);
        if (Element.is(event.getEventTarget())) {
            if (event.getTypeInt() == Event.ONKEYUP) {
                // remember current text
                lastSeenText = getText();
                // Rescheduling an already scheduled timer cancels the pending run, so typing
                // resets the countdown.
                if (typeAheadTimer == null)
                    typeAheadTimer = Timers.of(this::onTypeAhead);
                // will fire event later
                typeAheadTimer.schedule(typeAheadDelay);
            }
        }
    }

    /**
     * Handle typeahead event. Typeahead implemented only for key events, not for
     * others.
     * When the typeahead event fires, check if last seen text was changed during typeahead
     * timeout or not. If not, really fire typeahead event.
     */
    private void onTypeAhead() {
        String currentValue = getText();
        // Fires only when the text is the same as at the last key up and differs from the last
        // reported text; typing "ab" then deleting "b" within the delay reports nothing new if "a"
        // was already reported.
        if (Objects.equals(lastSeenText, getText()) && !Objects.equals(lastNotifiedText, getText())) {
            // text unchanged since the last key up and not yet reported
            lastNotifiedText = lastSeenText;
            maybeSkipNextValueChangeEvent = false;
            // Cleared before firing so this event itself passes through fireEvent; set afterwards
            // so the next ordinary value change with the same text is dropped.
            ValueChangeEvent.fire(this, currentValue);
            // Không muốn kích hoạt sự kiện thay đổi giá trị này
            maybeSkipNextValueChangeEvent = true;
        }
    }

    /**
     * After a typeahead notification the next ValueChangeEvent is dropped
     * if the text has not changed since, so the same value is not reported twice.
     */
    @Override
    public void fireEvent(GwtEvent<?> event) {
        if (event.getAssociatedType() == ValueChangeEvent.getType()) {
            if (maybeSkipNextValueChangeEvent) {
                maybeSkipNextValueChangeEvent = false;
                // The skip flag is consumed even when the event is not dropped, so at most one
                // event is ever skipped per type-ahead notification.
                if (Objects.equals(lastSeenText, getText()))
                    return;
            }
        }
        super.fireEvent(event);
    }
}
