/*
 * Two parallel arrays; nothing here checks that indexes and values have the same length or
 * matching order.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * The values a parameter can take, with their record indexes.
 */
public class ParamValues extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive ints, so entries cannot be null, unlike those in values.
	 */
	private int[] indexes;
	private RecordValue[] values;

	public int[] getIndexes() {
		return indexes;
	}

	public void setIndexes(int[] indexes) {
		this.indexes = indexes;
	}

	public RecordValue[] getValues() {
		return values;
	}

	public void setValues(RecordValue[] values) {
		this.values = values;
	}
}
