/*
 * Lets a view expose its store selection model and accept handlers for both selection-changed and
 * single-selection events through one type.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview;

import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.sencha.gxt.widget.core.client.selection.AbstractStoreSelectionModel;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

/**
 * Common interface for all views with support selection model
 *
 */
public interface HasSelectionModel<T> extends SelectionChangedEvent.HasSelectionChangedHandlers<T>, HasSelectionHandlers<T> {
    AbstractStoreSelectionModel<T> getSelectionModel();
}
