/*
 * Describes one tool or menu entry; items holds nested entries of the same type, so a menu forms a
 * tree whose leaves have null or empty items. The StimlNodeMapper annotation hands its STIML
 * mapping to BaseToolMetadataMapper. Only caption, hint, id, image and items have setters; the
 * start target fields and the flags are read-only here.
 */
package ru.ralvotec.abi.gateway.core.model;

import ru.ralvotec.abi.gateway.core.stiml.BaseToolMetadataMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;

/**
 * A toolbar button or menu item of a section: caption, hint, image, the program or request it starts and nested items.
 */
@StimlNodeMapper(BaseToolMetadataMapper.class)
public class BaseToolMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String caption;
	private String hint;
	private String id;
	private String image;
	/**
	 * Recursive: each element may carry its own items, so code walking the tree must handle null
	 * at every level.
	 */
	private BaseToolMetadata[] items;
	private String module;
	private String params;
	private String path;
	private String progId;
	private String token;
	private String type;
	/**
	 * The four flags default to false, so an entry not marked otherwise is enabled, unchecked and
	 * not a separator.
	 */
	private boolean checkable;
	private boolean checked;
	private boolean disabled;
	private boolean separator;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public BaseToolMetadata[] getItems() {
		return items;
	}

	public void setItems(BaseToolMetadata[] items) {
		this.items = items;
	}

	public String getModule() {
		return module;
	}

	public String getParams() {
		return params;
	}

	public String getPath() {
		return path;
	}

	public String getProgId() {
		return progId;
	}

	public String getToken() {
		return token;
	}

	public String getType() {
		return type;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public boolean isSeparator() {
		return separator;
	}
}
