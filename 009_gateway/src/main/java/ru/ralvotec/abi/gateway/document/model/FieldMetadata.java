/*
 * Deprecated description of a field: an id, a data type, an edit style, an object type and a class
 * id, on top of a named base model. The constants list the type and edit-style strings these
 * fields may carry. The setters accept any string.
 */
package ru.ralvotec.abi.gateway.document.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;

@Deprecated
public class FieldMetadata extends BaseStimateNamedModel {
	
	private static final long serialVersionUID = 1L;

	public static final String TYPE_ICON = "icon";
	public static final String TYPE_INT = "int";
	public static final String TYPE_MONEY = "money";
	public static final String TYPE_STRING = "string";
	public static final String TYPE_CALENDAR = "calendar";
	
	/**
	 * An empty edit style stands for no editor. TYPE_CALENDAR and EDITSTYLE_CALENDAR hold the same
	 * text, so the string alone does not show which field it came from.
	 */
	public static final String EDITSTYLE_NONE = "";
	public static final String EDITSTYLE_CALENDAR = "calendar";
	public static final String EDITSTYLE_COMBOBOX = "combobox";
	public static final String EDITSTYLE_COMBOTREE = "combotree";
	/**
	 * Only this class defines comboboxlink. FilterType has the other edit styles but not this one.
	 */
	public static final String EDITSTYLE_COMBOBOXLINK = "comboboxlink";
	public static final String EDITSTYLE_BUTTONTREE = "buttontree";
	
	private String id;
	
	private String type;
	
	private String editstyle;
	
	private String objtype;
	
	private String clsid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getObjtype() {
		return objtype;
	}

	public void setObjtype(String objtype) {
		this.objtype = objtype;
	}

	public String getClsid() {
		return clsid;
	}

	public void setClsid(String clsid) {
		this.clsid = clsid;
	}

	/**
	 * getName comes from the base model and is appended after the class's own fields.
	 */
	@Override
	public String toString() {
		return "FieldMetadata [id=" + id + ", type=" + type + ", editstyle="
				+ editstyle + ", objtype=" + objtype + ", clsid=" + clsid
				+ ", getName()=" + getName() + "]";
	}
}
