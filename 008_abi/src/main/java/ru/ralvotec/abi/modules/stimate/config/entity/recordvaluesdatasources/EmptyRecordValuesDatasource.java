/*
 * Datasource with no data: getRecordValues returns null, not an empty array, for every id, field
 * and query.
 */
package ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public final class EmptyRecordValuesDatasource implements RecordValuesDatasource {

	private EmptyRecordValuesDatasource() {
	}

	@Override
	public RecordValue[] getRecordValues(Integer id, String fieldName, String query) {
		return null;
	}
}
