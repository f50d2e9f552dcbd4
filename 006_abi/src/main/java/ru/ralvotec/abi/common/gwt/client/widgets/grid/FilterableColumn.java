/*
 * Marks a column type that reports whether it can be filtered.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

/**
 * Колонка фильтруемая.
 */
public interface FilterableColumn {
    boolean isFilterable();
}
