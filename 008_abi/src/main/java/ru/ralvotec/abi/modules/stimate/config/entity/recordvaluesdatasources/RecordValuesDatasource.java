/*
 * Supplies the record values for a field of the record with the given id, narrowed by a query
 * string.
 */
package ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public interface RecordValuesDatasource {
	RecordValue[] getRecordValues(Integer id, String fieldName, String query);

}
