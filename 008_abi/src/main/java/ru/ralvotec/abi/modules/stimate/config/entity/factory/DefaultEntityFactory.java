package ru.ralvotec.abi.modules.stimate.config.entity.factory;

import java.io.Serializable;

import org.springframework.beans.BeanUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;

/**
 * Factory for entities whose metadata names no factory: a new instance from the no-argument
 * constructor, with no values taken from the filter.
 */
@Component
@Lazy
public class DefaultEntityFactory implements EntityFactory<Serializable> {

	@Override
	public Serializable createEntity(Class<? extends Serializable> entityClass, Filter filter, Integer siblingId,
			boolean isChild) {
		return BeanUtils.instantiateClass(entityClass);
	}
}
