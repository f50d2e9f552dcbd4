/*
 * A ComboBox built on ActionComboBoxCell, whose extra twin trigger acts as an action button. Every
 * constructor creates or receives such a cell, and getCell relies on this when it narrows the
 * type. Select handlers are added to the widget's own handlers.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.ComboBox;

public class ActionComboBox<T> extends ComboBox<T> implements SelectEvent.HasSelectHandlers {

    public ActionComboBox(ActionComboBoxCell<T> cell) {
        super(cell);
    }

    public ActionComboBox(ListStore<T> store, LabelProvider<? super T> labelProvider,
            ActionComboBoxCell.ActionComboBoxAppearance appearance) {
        // Each convenience constructor wraps its arguments in a new ActionComboBoxCell and
        // delegates to the cell constructor.
        this(new ActionComboBoxCell<T>(store, labelProvider, appearance));
    }

    public ActionComboBox(ListStore<T> store, LabelProvider<? super T> labelProvider, ListView<T, ?> listView) {
        this(new ActionComboBoxCell<T>(store, labelProvider, listView));
    }

    public ActionComboBox(ListStore<T> store, LabelProvider<? super T> labelProvider, ListView<T, ?> listView,
            ActionComboBoxCell.ActionComboBoxAppearance appearance) {
        this(new ActionComboBoxCell<T>(store, labelProvider, listView, appearance));
    }

    @Override
    public HandlerRegistration addSelectHandler(SelectEvent.SelectHandler handler) {
        return addHandler(handler, SelectEvent.getType());
    }

    @Override
    public ActionComboBoxCell<T> getCell() {
        // The cast holds because every constructor passes an ActionComboBoxCell to super.
        return (ActionComboBoxCell<T>) super.getCell();
    }
    
    public void setHideTwinTrigger(final boolean hideTwinTrigger)
    {
        getCell().setHideTwinTrigger(hideTwinTrigger);
        // Redraws so the changed flag reaches the markup; the cell reads the flag only when it
        // renders.
        redraw();
    }


}
