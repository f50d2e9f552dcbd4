/*
 * Creates a new entity of the given subclass from a filter and a maximum model id, with a flag for
 * checking the class.
 */
package ru.ralvotec.abi.modules.stimate.config.entity.factory;

import java.io.Serializable;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;

public interface EntityFactory<T extends Serializable> {
	T createEntity(Class<? extends T> aClass, Filter filter, Integer maxModelId, boolean checkEntityClass);
}
