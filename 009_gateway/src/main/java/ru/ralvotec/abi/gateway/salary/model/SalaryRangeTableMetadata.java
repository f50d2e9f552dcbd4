package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;

public class SalaryRangeTableMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private GridMetadata grid;
	private String range;
	private String[] fields;

	public GridMetadata getGrid() {
		return grid;
	}

	public void setGrid(GridMetadata grid) {
		this.grid = grid;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}
}
