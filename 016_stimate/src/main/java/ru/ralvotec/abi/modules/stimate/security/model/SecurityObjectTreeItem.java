package ru.ralvotec.abi.modules.stimate.security.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Node of the Stimate security objects tree: a module, a class (object type) of the module, or an
 * attribute (document column or button) of the class, identified by object type and reference.
 */
public class SecurityObjectTreeItem {
	private SecurityObjectType type;
	private String name;
	private String objType;
	private String objRef;

	public SecurityObjectType getType() {
		return type;
	}

	public void setType(SecurityObjectType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getObjRef() {
		return objRef;
	}

	public void setObjRef(String objRef) {
		this.objRef = objRef;
	}

	/**
	 * Key of the node in the tree: modules by name, classes by object type, attributes by object type
	 * and reference.
	 */
	@JsonIgnore
	public String getId() {
		if (type == SecurityObjectType.Module)
			return type + ":" + name;
		return type + ":" + objType + ":" + objRef;
	}
}
