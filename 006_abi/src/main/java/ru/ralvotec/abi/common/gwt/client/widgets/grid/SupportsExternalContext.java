/*
 * Implemented by objects that take a cell context from outside and give it back later.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.cell.client.Cell;

/**
 * Позволяет задать внешний контекст ячейки
 */
public interface SupportsExternalContext {
    void setExternalContext(Cell.Context ctx);

    Cell.Context getExternalContext();

}
