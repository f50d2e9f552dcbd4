/*
 * Describes one filter parameter, on top of BaseStimateModel: its parent, depth, data type, edit
 * style, id, numeric object type, class id and field id. The edit-style constants name the editors
 * a filter may use, but the setters accept any string.
 */
package ru.ralvotec.abi.gateway.document.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class FilterType extends BaseStimateModel {

	private static final long serialVersionUID = 1L;

	/**
	 * The constant's name marks this parent value as having no parent. As a plain string, it is
	 * distinct from a parent field that is null.
	 */
	public static final String NULL_PARENT = "нет";
	
	public static final String EDITSTYLE_NONE = "";
	public static final String EDITSTYLE_CALENDAR = "calendar";
	public static final String EDITSTYLE_COMBOBOX = "combobox";
	public static final String EDITSTYLE_COMBOTREE = "combotree";
	public static final String EDITSTYLE_BUTTONTREE = "buttontree";
	
	private String parent;
	
	/**
	 * deep is a boxed Integer, so it stays null until set instead of defaulting to 0.
	 */
	private Integer deep;
	
	private String type;
	
	private String editstyle;
	
	private String id;
	
	/**
	 * objtype is an Integer here but a String in FieldMetadata, so values moved between the two
	 * need conversion.
	 */
	private Integer objtype;
	
	private String clsid;
	
	private String fieldId;

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public Integer getDeep() {
		return deep;
	}

	public void setDeep(Integer deep) {
		this.deep = deep;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEditstyle() {
		return editstyle;
	}

	public void setEditstyle(String editstyle) {
		this.editstyle = editstyle;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getObjtype() {
		return objtype;
	}

	public void setObjtype(Integer objtype) {
		this.objtype = objtype;
	}

	public String getClsid() {
		return clsid;
	}

	public void setClsid(String clsid) {
		this.clsid = clsid;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	/**
	 * Lists only this class's own fields. Nothing from BaseStimateModel appears in the text.
	 */
	@Override
	public String toString() {
		return "FilterType [parent=" + parent + ", deep=" + deep + ", type="
				+ type + ", editstyle=" + editstyle + ", id=" + id
				+ ", objtype=" + objtype + ", clsid=" + clsid + ", fieldId="
				+ fieldId + "]";
	}
}
