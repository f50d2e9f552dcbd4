/*
 * Holds a tree of object group items together with a current value and an object reference, as
 * returned by both ObjectGroupsGateway methods.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;

public class ObjectGroups extends BaseStimateModel {

	private static final long serialVersionUID = 1L;
	/**
	 * The annotation names the Tree node and its item child nodes as the source of items.
	 */
	@StimlNodes(value = "Tree", nodeNames = "item")
	private TreeItem[] items;
	private String current;
	private String objRef;

	public TreeItem[] getItems() {
		return items;
	}

	public void setItems(TreeItem[] items) {
		this.items = items;
	}

	public String getCurrent() {
		return current;
	}

	public void setCurrent(String current) {
		this.current = current;
	}

	public String getObjRef() {
		return objRef;
	}

	public void setObjRef(String objRef) {
		this.objRef = objRef;
	}
}
