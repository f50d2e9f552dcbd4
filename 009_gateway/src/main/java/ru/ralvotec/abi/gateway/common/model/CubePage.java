/*
 * Page subclass for pivot reports; StimlNodeMapper names CubePageMapper for it. It adds a chart
 * and three string arrays for fields, columns and rows, each null until set and passed through
 * without copying.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.stiml.CubePageMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;

/**
 * A cube (pivot) report page: its fields, columns, rows and chart.
 */
@StimlNodeMapper(CubePageMapper.class)
public class CubePage extends Page {
	private static final long serialVersionUID = 1L;

	private ChartMetadata chartMetadata;
	private String[] columns;
	private String[] fields;
	private String[] rows;
	/**
	 * archTypes and clsid have setters but no getters, so within this class they are written and
	 * never read.
	 */
	private String archTypes;
	private String clsid;

	public ChartMetadata getChartMetadata() {
		return chartMetadata;
	}

	public void setChartMetadata(ChartMetadata chartMetadata) {
		this.chartMetadata = chartMetadata;
	}

	public String[] getColumns() {
		return columns;
	}

	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public String[] getFields() {
		return fields;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}

	public String[] getRows() {
		return rows;
	}

	public void setRows(String[] rows) {
		this.rows = rows;
	}

	public void setArchTypes(String archTypes) {
		this.archTypes = archTypes;
	}

	public void setClsid(String clsid) {
		this.clsid = clsid;
	}
}
