/*
 * Identifies one operation on a class of secured resources, with a description and a read-only
 * flag. Equality and hashing use only the resource class and operation code. Two instances that
 * differ only in description or read-only flag are therefore equal, and hash alike in sets and
 * maps.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.common.base.Objects;

import java.io.Serializable;

import ru.ralvotec.abi.modules.security.authz.permission.Permissions;

public class SecuredObjectOperation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resourceClass;

	private String operation;

	private String description;

	/**
	 * Defaults to false. No constructor sets it, so only setReadOnlyOperation changes it.
	 */
	private boolean readOnlyOperation;

	public SecuredObjectOperation() {}

	public SecuredObjectOperation(String resourceClass, String operation, String description) {
		this.resourceClass = resourceClass;
		this.operation = operation;
		this.description = description;
	}

	/**
	 * Builds the full permission string from this operation's class and code plus the resource id
	 * the caller supplies. The id is passed as given, including null.
	 */
	public String getQualifiedCode(String resourceId) {
		return Permissions.permissionFor(resourceClass, operation, resourceId);
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String code) {
		this.operation = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getResourceClass() {
		return resourceClass;
	}

	public void setResourceClass(String resourceClass) {
		this.resourceClass = resourceClass;
	}

	public boolean isReadOnlyOperation() {
		return readOnlyOperation;
	}

	public void setReadOnlyOperation(boolean readOnlyOperation) {
		this.readOnlyOperation = readOnlyOperation;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(resourceClass, operation);
	}

	/**
	 * Objects.equal compares null fields safely. Because the check uses instanceof, a subclass
	 * instance can equal a plain SecuredObjectOperation when class and code match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (! (obj instanceof SecuredObjectOperation)) return false;
		SecuredObjectOperation other = (SecuredObjectOperation) obj;

		return 
				Objects.equal( this.resourceClass, other.resourceClass) &&
				Objects.equal( this.operation, other.operation );
	}

	@Override
	public String toString() {
		return "SecuredObjectOperation [resourceClass=" + resourceClass + ", operation=" + operation + ", description="
				+ description + ", readOnlyOperation=" + readOnlyOperation +"]";
	}
}
