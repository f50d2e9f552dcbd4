/*
 * A single permission row: an operation on a resource class, an optional resource id, and a check
 * state for the editor. Code, description, resource class and read-only flag are all read and
 * written through the wrapped SecuredObjectOperation. copyOf and syncWith copy values into this
 * object's own operation instead of sharing the source's, so a copy can be edited without changing
 * the original. Equality covers the operation's class and code, the resource id and the state.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.common.base.Objects;

import java.io.Serializable;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.modules.security.authz.permission.Permissions;

public class SecuredObjectPermission implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * New rows start unchecked until a caller sets their state.
	 */
	private StateBoxState state = StateBoxState.Unchecked;

	private String resourceId;
	/**
	 * Every constructor creates this object, so the delegating accessors below dereference it
	 * without a null check.
	 */
	private SecuredObjectOperation operation;

	public SecuredObjectPermission() {
		this.operation = new SecuredObjectOperation();
	}


	public SecuredObjectPermission(String resourceClass, String code, String description) {
		// With no resource id, the permission applies to the whole resource class.
		this(resourceClass, code, description, null);
	}

	public SecuredObjectPermission(String resourceClass, String code, String description, String resourceId) {
		this.resourceId = resourceId;
		this.operation = new SecuredObjectOperation(resourceClass, code, description);
	}

	/**
	 * Uses this permission's own resourceId. SystemPermissionsView uses the result as the key for
	 * checking whether the principal holds this permission.
	 */
	public String getQualifiedCode() {
		return Permissions.permissionFor( getResourceClass(), getOperation(), resourceId );
	}

	public String getOperation() {
		return operation.getOperation();
	}

	public void setOperation(String operation) {
		this.operation.setOperation(operation);
	}

	public String getDescription() {
		return operation.getDescription();
	}

	public void setDescription(String description) {
		this.operation.setDescription(description);
	}

	public StateBoxState getState() {
		return state;
	}

	public void setState(StateBoxState state) {
		this.state = state;
	}
	
	/**
	 * Returns null for null input. Otherwise it builds a fresh instance with a new operation
	 * object and copies values into it through syncWith.
	 */
	public static SecuredObjectPermission copyOf( SecuredObjectPermission object ) {
		if ( object == null ) {
			return null;
		} else {
			SecuredObjectPermission result = new SecuredObjectPermission();
			result.syncWith(object);
			return result;
		}
	}

	/**
	 * src must be non-null. Values are copied into this object's existing operation, so after a
	 * sync the two permissions still share no operation instance.
	 */
	public void syncWith(SecuredObjectPermission src ) {
		this.setOperation(src.getOperation());
		this.resourceId = src.resourceId;
		this.setDescription(src.getDescription());
		this.state = src.state;
		this.setResourceClass(src.getResourceClass());
	}

	public String getResourceId() {
		return this.resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceClass() {
		return operation.getResourceClass();
	}

	public void setResourceClass(String resourceClass) {
		this.operation.setResourceClass(resourceClass);
	}

	public boolean isReadOnlyOperation() {
		return operation.isReadOnlyOperation();
	}

	public void setReadOnlyOperation(boolean readOnlyOperation) {
		this.operation.setReadOnlyOperation(readOnlyOperation);
	}

	/**
	 * State takes part in the hash, so changing a permission's state while it sits in a hash-based
	 * collection leaves it under the old hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode( 
				this.operation,
				this.getResourceId(), 
				this.getState()
		);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// instanceof is false for null, so null input returns false without a separate check.
		if (! (obj instanceof SecuredObjectPermission)) return false;
		SecuredObjectPermission other = (SecuredObjectPermission) obj;

		return 
				Objects.equal( this.operation, other.operation ) &&
				Objects.equal( this.getResourceId(), other.getResourceId() ) &&
				Objects.equal( this.getState(), other.getState() );
	}


	@Override
	public String toString() {
		return "SecuredObjectPermission [state=" + state + ", resourceId=" + resourceId + ", operation=" + operation
				+ "]";
	}

}
