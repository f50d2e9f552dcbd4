/*
 * Serializable value object that carries one permission between server and GWT client as four
 * plain strings. The no-argument constructor and setters serve deserialization, and the
 * four-argument constructor builds one in code. None of the fields is checked, so any of them may
 * be null.
 */
package ru.ralvotec.abi.modules.security.gwt.client.dto;

import java.io.Serializable;

/**
 * Операция защищаемого объекта: класс ресурса, операция, идентификатор ресурса (null - весь класс) и
 * описание.
 */
public class PermissionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resourceClass;

	private String operation;

	private String resourceId;

	private String description;

	/**
	 * Leaves every field null. GWT RPC needs this constructor to rebuild the object.
	 */
	public PermissionDTO() {
	}

	/**
	 * Arguments are stored exactly as given, without validation or trimming.
	 */
	public PermissionDTO(String resourceClass, String operation, String resourceId, String description) {
		this.resourceClass = resourceClass;
		this.operation = operation;
		this.resourceId = resourceId;
		this.description = description;
	}

	public String getResourceClass() {
		return resourceClass;
	}

	public void setResourceClass(String resourceClass) {
		this.resourceClass = resourceClass;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
