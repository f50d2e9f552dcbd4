/*
 * Holds a parameter set: its items, dialog buttons and texts such as caption, title, sample and
 * history. Info, items and path can be replaced; the rest have getters only.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * A set of parameters (a filter or a dialog) with its caption, buttons, sample and history.
 */
public class ParamsMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private DialogButtonMetadata[] buttons;
	private String caption;
	/**
	 * History is a single string here, not a list of ParamHistory entries.
	 */
	private String history;
	private String info;
	/**
	 * Null until set, so callers iterating it must check for null.
	 */
	private ParamMetadata[] items;
	private String path;
	private String sample;
	private String title;

	public DialogButtonMetadata[] getButtons() {
		return buttons;
	}

	public String getCaption() {
		return caption;
	}

	public String getHistory() {
		return history;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public ParamMetadata[] getItems() {
		return items;
	}

	public void setItems(ParamMetadata[] items) {
		this.items = items;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSample() {
		return sample;
	}

	public String getTitle() {
		return title;
	}
}
