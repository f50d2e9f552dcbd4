/*
 * Contract for objects that produce a column model for a grid.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.sencha.gxt.widget.core.client.grid.ColumnModel;

public interface ColumnModelBuilder<M> {
    ColumnModel<M> build();
}
