/*
 * Carries options for loading a record set: whether to refresh, a forced key, sort fields and
 * filter values for each column. The one-argument constructor sets only callRefresh and leaves the
 * other fields null.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RecordSetConfig implements Serializable {
	private static final long serialVersionUID = 3641274175887364620L;

	private boolean callRefresh;
	private String forceKey;
	private String sortFields;
	private HashMap<String, RecordValue[]> columnFilters;

	public RecordSetConfig() {
	}

	public RecordSetConfig(boolean callRefresh) {
		super();
		this.callRefresh = callRefresh;
	}

	public boolean isCallRefresh() {
		return callRefresh;
	}

	public void setCallRefresh(boolean callRefresh) {
		this.callRefresh = callRefresh;
	}

	public String getSortFields() {
		return sortFields;
	}

	public void setSortFields(String sortFields) {
		this.sortFields = sortFields;
	}

	public HashMap<String, RecordValue[]> getColumnFilters() {
		return columnFilters;
	}

	public void setColumnFilters(Map<String, RecordValue[]> columnFilters) {
		// Copies the map, so later changes to the caller's map do not reach this config; the
		// RecordValue arrays inside are shared, null stays null, and the getter hands out the
		// stored copy itself.
		this.columnFilters = columnFilters != null ? new HashMap<String, RecordValue[]>(columnFilters) : null;
	}

	public String getForceKey() {
		return forceKey;
	}

	public void setForceKey(String forceKey) {
		this.forceKey = forceKey;
	}
}
