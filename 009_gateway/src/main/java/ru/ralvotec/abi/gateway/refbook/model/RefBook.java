/*
 * A node of the reference book tree, holding ids, module, object type, icon and name. Nested books
 * sit in refbooks, so a tree is this class repeated to any depth.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A reference book of the navigation tree.
 */
public class RefBook extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String clsId;
	private String icon;
	private String module;
	private String name;
	private String objtype;
	/**
	 * Child books, each a RefBook with its own refbooks. The getter and setter pass the array
	 * itself, without copying.
	 */
	private RefBook[] refbooks;
	private String sectionId;

	public String getClsId() {
		return clsId;
	}

	public void setClsId(String clsId) {
		this.clsId = clsId;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjtype() {
		return objtype;
	}

	public void setObjtype(String objtype) {
		this.objtype = objtype;
	}

	public RefBook[] getRefbooks() {
		return refbooks;
	}

	public void setRefbooks(RefBook[] refbooks) {
		this.refbooks = refbooks;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}
}
