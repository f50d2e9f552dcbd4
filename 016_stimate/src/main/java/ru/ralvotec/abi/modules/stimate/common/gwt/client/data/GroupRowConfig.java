/*
 * Describes one grouping level of a data request: a column, an optional attribute within it and a
 * sort direction. asRequestString turns these into a single token.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.google.common.base.Strings;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;

public class GroupRowConfig {
	private String attribute;
	private boolean asc = true;
	private final ColumnMetadata columnMetadata;

	public GroupRowConfig(ColumnMetadata columnMetadata) {
		this.columnMetadata = columnMetadata;
	}

	public String getAttribute() {
		return attribute;
	}


	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}


	public boolean isAsc() {
		return asc;
	}


	public void setAsc(boolean asc) {
		this.asc = asc;
	}


	public ColumnMetadata getColumnMetadata() {
		return columnMetadata;
	}


	/**
	 * Builds an optional '-' for descending order, then the field name, then ".attribute" if one
	 * is set. For example, field "price", attribute "code" and asc false give "-price.code".
	 */
	public String asRequestString() {
		StringBuilder sb = new StringBuilder();
		if (!asc)
			sb.append('-');
		sb.append(columnMetadata.getFieldName());
		if (!Strings.isNullOrEmpty(attribute))
			sb.append('.').append(attribute);
		return sb.toString();
	} 
}
