/*
 * Extends the runtime context with an info string, which starts as "0", and an object reference.
 * Both constructors hand straight to the parent, either with a section or with a master context.
 */
package ru.ralvotec.abi.gateway.common.model;

public class GroupsContext extends StimateRuntimeContext {
	private static final long serialVersionUID = 4619980649797882837L;
	private String info = "0";
	private String objRef;

	public GroupsContext(String sectionId, String objType) {
		super(sectionId, objType);
	}

	public GroupsContext(String objType, StimateRuntimeContext masterContext) {
		super(objType, masterContext);
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getObjRef() {
		return objRef;
	}

	public void setObjRef(String objRef) {
		this.objRef = objRef;
	}

}
