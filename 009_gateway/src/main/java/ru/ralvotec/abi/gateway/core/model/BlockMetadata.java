package ru.ralvotec.abi.gateway.core.model;

/**
 * A block of a personal card with its pages.
 */
public class BlockMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String caption;
	private PageBlockMetadata[] pages;

	public String getCaption() {
		return caption;
	}

	public PageBlockMetadata[] getPages() {
		return pages;
	}

	public void setPages(PageBlockMetadata[] pages) {
		this.pages = pages;
	}
}
