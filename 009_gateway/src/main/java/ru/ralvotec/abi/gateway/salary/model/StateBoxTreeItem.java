/*
 * Tree node with a check-box state: it nests children of its own type in items and implements
 * Hierarchical over itself, while text, image, color, leaf and expanded describe how the node is
 * shown.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.Hierarchical;

/**
 * An item of a tree with a check state box.
 */
public class StateBoxTreeItem extends BaseStimateModel implements Hierarchical<StateBoxTreeItem> {
	private static final long serialVersionUID = 1L;

	/**
	 * Only checkState has a setter; realCheckState and stateOffset below have getters alone, so
	 * Java code that changes the box alters just this field.
	 */
	private int checkState;
	private String color;
	private String id;
	private String text;
	private String image;
	private int realCheckState;
	private int stateOffset;
	/**
	 * setLeaf and setItems are independent and neither updates the other, so a node can hold
	 * children while leaf is true.
	 */
	private boolean leaf;
	private boolean expanded;
	private StateBoxTreeItem[] items;

	public int getCheckState() {
		return checkState;
	}

	public void setCheckState(int checkState) {
		this.checkState = checkState;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getRealCheckState() {
		return realCheckState;
	}

	public int getStateOffset() {
		return stateOffset;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public StateBoxTreeItem[] getItems() {
		return items;
	}

	public void setItems(StateBoxTreeItem[] items) {
		this.items = items;
	}
}
