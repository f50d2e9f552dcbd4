/*
 * Tree node: items holds child ReportType objects, so one class models both a single report and a
 * group of them.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A report (or group of reports) of a section.
 */
public class ReportType extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Children of this node; null or empty for a leaf, so code walking the tree has to handle
	 * both.
	 */
	private ReportType[] items;
	private String name;
	/**
	 * Primitive, so false on a new instance until set.
	 */
	private boolean enabled;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ReportType[] getItems() {
		return items;
	}

	public void setItems(ReportType[] items) {
		this.items = items;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
