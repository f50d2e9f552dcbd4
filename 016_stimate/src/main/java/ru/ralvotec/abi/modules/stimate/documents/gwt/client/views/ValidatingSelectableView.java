/*
 * Turns selection changes from a grid or other selection source into ValidStateChangedEvent
 * notifications on the view's own widget: valid when the view is in multi-select mode or something
 * is selected. Listeners are added and events fired through asWidget(), so they only meet if it
 * returns the same widget each time.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.common.base.Preconditions;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ValidStateChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;

/**
 * Validating View supports validation for selectable Grids
 */
public abstract class ValidatingSelectableView implements SelectableView, ValidStateChangedEvent.HasValidStateChangedEventHandlers {
    public ValidatingSelectableView() {
    }
    
    /**
     * Wires the source at once, which calls asWidget() before a subclass constructor body runs;
     * the no-argument constructor leaves that wiring to a later initSelectionChangeHandlers call.
     */
    public ValidatingSelectableView(SelectionChangedEvent.HasSelectionChangedHandlers<?> hasSelectionChangedHandlers) {
        initSelectionChangeHandlers(hasSelectionChangedHandlers);
    }

    @Override
    public HandlerRegistration addValidStateChangedEventHandler(ValidStateChangedEvent.ValidStateChangedEventHandler handler)  {
        return asWidget().addHandler(handler, ValidStateChangedEvent.TYPE);
    }
    
    public void initSelectionChangeHandlers(SelectionChangedEvent.HasSelectionChangedHandlers<?> hasSelectionChangedHandlers) {
        Preconditions.checkNotNull(hasSelectionChangedHandlers, "Параметр hasSelectionChangedHandlers не может быть null!");
        hasSelectionChangedHandlers.addSelectionChangedHandler(this::onSelectionChange);
        // Reports the view as invalid right after wiring, as nothing has been selected through the
        // new source yet.
        asWidget().fireEvent(new ValidStateChangedEvent(false));
    }
    
    protected void onSelectionChange(SelectionChangedEvent<?> e) {
        // In multi-select mode the state is always valid, even with an empty selection; otherwise
        // an empty selection gives false and one selected item gives true.
        asWidget().fireEvent(new ValidStateChangedEvent(isMultiSelect() || !e.getSelection().isEmpty()));
    }
}
