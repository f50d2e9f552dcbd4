/*
 * Holds the parameters used to filter a department list: a filter string and a boolean flag, which
 * stay null and false until their setters are called.
 */
package ru.ralvotec.abi.gateway.departments.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * 
 * Объект фильтрации списка подразделений
 *
 */
public class DepartmentFilter extends BaseStimateModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Значение фильтра
	 */
	private String value;

	/**
	 * Отображать подчиненные
	 */
	private boolean showParents;

	/**
	 * Returns the string exactly as set, or null if setValue was never called.
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isShowParents() {
		return showParents;
	}

	public void setShowParents(boolean showParents) {
		this.showParents = showParents;
	}

}
