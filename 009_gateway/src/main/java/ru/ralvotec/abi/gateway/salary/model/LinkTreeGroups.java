/*
 * Holder for an array of state box tree items plus the current and objRef strings, kept as plain
 * getter and setter pairs.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;

public class LinkTreeGroups extends BaseStimateModel{

	private static final long serialVersionUID = 1L;

	/**
	 * Only this field carries a Stiml annotation, naming item nodes; current and objRef have none.
	 */
	@StimlNodes(nodeNames="item")
	private StateBoxTreeItem items[];
	
	private String current;
	
	private String objRef;
	
	
	public StateBoxTreeItem[] getItems() {
		return items;
	}
	public void setItems(StateBoxTreeItem[] items) {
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
