/*
 * Describes one registry entry by path, name, data type and leaf flag. Values come either from the
 * four-argument constructor or from reflective filling, since the class has no setters.
 */
package ru.ralvotec.abi.gateway.registry.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * An entry of the configuration registry.
 */
public class RegEntryItem extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so null means no data type, unlike leaf, which is false when unset.
	 */
	private Integer dataType;
	private String name;
	private String path;
	private boolean leaf;

	public RegEntryItem() {
	}

	public RegEntryItem(String path, String name, Integer dataType, boolean leaf) {
		this.path = path;
		this.name = name;
		this.dataType = dataType;
		this.leaf = leaf;
	}


	public Integer getDataType() {
		return dataType;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isLeaf() {
		return leaf;
	}
}
