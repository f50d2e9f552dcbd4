/*
 * Serializable wrapper that carries an array of StimateFilterValue items as a single object.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import java.io.Serializable;

public class StimateFilterValuesWrapper implements Serializable {
	private static final long serialVersionUID = -7358008960066251789L;
	
	public StimateFilterValuesWrapper() {
	}

	/**
	 * Delegates to setFilters, which stores the caller's array itself, so later changes to that
	 * array show through getFilters.
	 */
	public StimateFilterValuesWrapper(StimateFilterValue[] filters) {
		setFilters(filters);
	}

	private StimateFilterValue[] filters;

	public StimateFilterValue[] getFilters() {
		return filters;
	}

	public void setFilters(StimateFilterValue[] filters) {
		this.filters = filters;
	}

}
