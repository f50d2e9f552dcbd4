/*
 * Converts entities to Record arrays and copies chosen record properties back into an entity.
 */
package ru.ralvotec.abi.modules.stimate.config.entity.adapters;

import java.util.List;

import ru.ralvotec.abi.gateway.refbook.model.Record;

public interface EntityAdapter<T> {
	Record[] convertToRecords(List<T> entities);

	void convertToEntity(String[] propertyIds, Record record, T entity);
}
