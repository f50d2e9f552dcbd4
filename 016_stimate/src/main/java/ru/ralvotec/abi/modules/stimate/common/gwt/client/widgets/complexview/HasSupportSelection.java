package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview;

import com.sencha.gxt.widget.core.client.selection.AbstractStoreSelectionModel;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.List;

/**
 * Common interface for views with a selection model over their items
 *
 */
public interface HasSupportSelection<M> extends SelectionChangedEvent.HasSelectionChangedHandlers<M> {
    /**
     * Returns a single selected item; which one is chosen when several are selected is up to the
     * selection model.
     */
    M getSelectedItem();

    List<M> getSelectedItems();

    AbstractStoreSelectionModel<M> getSelectionModel();
}
