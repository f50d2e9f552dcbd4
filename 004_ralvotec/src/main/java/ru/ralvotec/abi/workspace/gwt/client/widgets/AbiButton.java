/*
 * Wraps a text button so that each time it is selected it passes the event given at construction
 * to Application.fire, which means every click fires that same event object again.
 */
package ru.ralvotec.abi.workspace.gwt.client.widgets;

import com.google.gwt.event.shared.GwtEvent;
import com.google.web.bindery.event.shared.Event;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.workspace.gwt.client.Application;

public class AbiButton extends TextButton {

    public AbiButton(String text, final GwtEvent<?> event) {
        super(text);
        addSelectHandler(new SelectEvent.SelectHandler() {
            @Override
            public void onSelect(SelectEvent selectEvent) {
                // GwtEvent extends the bindery Event, so this cast always succeeds for the
                // captured event.
                Application.fire((Event) event);
            }
        });
    }
}
