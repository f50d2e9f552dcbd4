/*
 * Builds GXT BorderLayoutData for regions of a BorderLayoutContainer through chained setters. Each
 * setter records its value in a nullable field and returns the builder. build then creates a fresh
 * BorderLayoutData and copies only the fields that were set, so unset options keep the values the
 * new object starts with. west and east are presets for side panels; being ordinary setter chains,
 * they can be followed by further calls that override single options.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;

public class BorderLayoutDataBuilder {
	/**
	 * Every field stays null until its setter runs; null means the matching BorderLayoutData
	 * setter is never called.
	 */
	private Double size;
	private Boolean split;
	private Boolean hidden;
	private Integer minSize;
	private Integer maxSize;
	private Boolean collapsible;
	private Boolean collapseMini;
	private Boolean collapseHidden;
	private Boolean floatable;
	private Boolean collapsed;
	private Margins margins;

	public BorderLayoutContainer.BorderLayoutData build() {
		// A new object is created on each call, so one builder can produce several layout data
		// instances with the same settings.
		BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData();
		if (size != null)
			bld.setSize(size);
		if (minSize != null)
			bld.setMinSize(minSize);
		if (maxSize != null)
			bld.setMaxSize(maxSize);
		if (collapsed != null)
			bld.setCollapsed(collapsed);
		if (collapseHidden != null)
			bld.setCollapseHidden(collapseHidden);
		if (collapseMini != null)
			bld.setCollapseMini(collapseMini);
		if (collapsible != null)
			bld.setCollapsible(collapsible);
		if (floatable != null)
			bld.setFloatable(floatable);
		if (hidden != null)
			bld.setHidden(hidden);
		if (margins != null)
			bld.setMargins(margins);
		if (split != null)
			bld.setSplit(split);
		return bld;
	}

	public BorderLayoutDataBuilder collapsed(boolean collapsed) {
		this.collapsed = collapsed;
		return this;
	}

	public BorderLayoutDataBuilder collapseHidden(boolean collapseHidden) {
		this.collapseHidden = collapseHidden;
		return this;
	}

	public BorderLayoutDataBuilder collapseMini(boolean collapseMini) {
		this.collapseMini = collapseMini;
		return this;
	}

	public BorderLayoutDataBuilder collapsible(boolean collapsible) {
		this.collapsible = collapsible;
		return this;
	}

	public BorderLayoutDataBuilder floatable(boolean floatable) {
		this.floatable = floatable;
		return this;
	}

	public BorderLayoutDataBuilder hidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public BorderLayoutDataBuilder margins(Margins margins) {
		this.margins = margins;
		return this;
	}

	public BorderLayoutDataBuilder maxSize(int maxSize) {
		this.maxSize = maxSize;
		return this;
	}

	public BorderLayoutDataBuilder minSize(int minSize) {
		this.minSize = minSize;
		return this;
	}

	public BorderLayoutDataBuilder size(double size) {
		this.size = size;
		return this;
	}

	public BorderLayoutDataBuilder split(boolean split) {
		this.split = split;
		return this;
	}
	
	public BorderLayoutDataBuilder west()
	{
		// Left-panel preset: 250 wide, resizable by splitter between 100 and 400, collapsible to a
		// mini bar, with a 5-pixel right margin (Margins takes top, right, bottom, left).
		return this.size(250d).minSize(100).maxSize(400).collapsible(true).split(true).collapseMini(true).margins(
				new Margins(0, 5, 0, 0));
	}

	public BorderLayoutDataBuilder east()
	{
		// Same preset as west, but the 5-pixel margin sits on the left side instead of the right.
		return this.size(250d).minSize(100).maxSize(400).collapsible(true).split(true).collapseMini(true).margins(
				new Margins(0, 0, 0, 5));
	}
}
