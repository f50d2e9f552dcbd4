/*
 * Wraps an identified record with a flag telling whether it has child records, derived from a
 * child count passed at construction.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

/**
 * Обёртка для иерархических записей
 *
 * @param <T> Тип записи
 */
public class HierarchicalEntity<T extends Identified> {
    private T entity;
    private boolean hasChilds;

    public HierarchicalEntity(T entity, long countChilds) {
        this.entity = entity;
        // Any positive count sets the flag; a count of zero or less leaves it false.
        this.hasChilds = countChilds > 0;
    }

    public T getEntity() {
        return this.entity;
    }

    public boolean isHasChilds() {
        return this.hasChilds;
    }

}
