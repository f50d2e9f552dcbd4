/*
 * Converts one entity property in both directions between its Java value V and a RecordValue, with
 * a Context telling the adapter which entity and property it works on.
 */
package ru.ralvotec.abi.modules.stimate.config.entity.adapters.property;

import java.io.Serializable;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public interface PropertyValueAdapter<T extends Serializable, V> {
	RecordValue convertValue(Context<T> context, V value);

	V convertRecordValue(Context<T> context, RecordValue value);

	/**
	 * Immutable holder passed to both conversions; its constructor takes the property type before
	 * the property id.
	 */
	class Context<T> {
		private final T entity;
		private final String propertyId;
		private final Class<?> propertyType;

		public Context(T entity, Class<?> propertyType, String propertyId) {
			this.entity = entity;
			this.propertyId = propertyId;
			this.propertyType = propertyType;


		}

		public T getEntity() {
			return entity;
		}

		public String getPropertyId() {
			return propertyId;
		}

		public Class<?> getPropertyType() {
			return propertyType;
		}
	}

}
