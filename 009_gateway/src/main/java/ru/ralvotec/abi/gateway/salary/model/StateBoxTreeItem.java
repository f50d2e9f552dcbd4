package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class StateBoxTreeItem extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private int checkState;
	private String color;
	private String id;
	private String image;
	private int realCheckState;
	private int stateOffset;
	private boolean leaf;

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
}
