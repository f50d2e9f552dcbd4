/*
 * Extends the table metadata base, parameterised with this class itself, by one range string with
 * a plain getter and setter.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;

/**
 * The table of salary ranges.
 */
public class SalaryRangeTableMetadata extends BaseTableMetadata<SalaryRangeTableMetadata> {
	private static final long serialVersionUID = 1L;

	private String range;

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}
}
