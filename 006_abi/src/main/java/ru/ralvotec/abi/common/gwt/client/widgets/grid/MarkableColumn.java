/*
 * Reports whether a column can be marked and whether it currently is.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

public interface MarkableColumn {
    boolean isMarkable();
    boolean isMarked();
}
