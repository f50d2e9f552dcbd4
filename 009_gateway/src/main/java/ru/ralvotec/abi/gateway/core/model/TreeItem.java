/*
 * Represents one node of a record tree: a record value with an icon, leaf, expanded and check
 * state, edit and delete permissions, and child nodes of the same type. The annotations map the
 * icon from the Image attribute and the children from nodes named item.
 */
package ru.ralvotec.abi.gateway.core.model;

import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class TreeItem extends RecordValue implements Hierarchical<TreeItem>{

	
	private static final long serialVersionUID = -8084587385738265424L;
	
	@StimlNodeAttribute("Image")
	private String icon;
	
	private boolean leaf;

	/**
	 * Both permissions are stored negated, so the default false of a new item means it can be
	 * deleted and edited.
	 */
	private boolean noDel;
	
	private boolean noEdit;
	
	private boolean expanded;
	
	@StimlNodes(nodeNames="item")
	private TreeItem[] items;
	
	/**
	 * No range is checked; any int is kept as given.
	 */
	private int checkState;
	
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public boolean isLeaf() {
		return leaf;
	}

	@Override
	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	@Override
	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public TreeItem[] getItems() {
		return items;
	}

	@Override
	public void setItems(TreeItem[] items) {
		this.items = items;
	}

	public int getCheckState() {
		return checkState;
	}

	public void setCheckState(int checkState) {
		this.checkState = checkState;
	}

	public boolean isCanDelete() {
		return !noDel;
	}

	/**
	 * Passing false sets noDel to true, so isCanDelete then returns false.
	 */
	public void setCanDelete(boolean canDelele) {
		this.noDel = !canDelele;
	}

	public boolean isCanEdit() {
		return !noEdit;
	}

	/**
	 * Stores the inverse: passing true clears noEdit and makes isCanEdit return true.
	 */
	public void setCanEdit(boolean canEdit) {
		this.noEdit = !canEdit;
	}
}
