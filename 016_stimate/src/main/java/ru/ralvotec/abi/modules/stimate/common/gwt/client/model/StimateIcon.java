package ru.ralvotec.abi.modules.stimate.common.gwt.client.model;

/**
 * An icon of the Stimate image strips: width and height of the strip, and the icon's index in it.
 */
public class StimateIcon {
	private final int width;
	private final int height;
	private final int index;

	/**
	 * Square icon of the given size.
	 */
	public StimateIcon(int size, int index) {
		this(size, size, index);
	}

	public StimateIcon(int width, int height, int index) {
		this.width = width;
		this.height = height;
		this.index = index;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getIndex() {
		return index;
	}
}
