/*
 * Mutable holder that pairs a secured object's id and display name with its list of
 * SecuredObjectPermission entries. The list starts empty, and both getPermissions and
 * setPermissions hand over the list itself, not a copy.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import java.util.ArrayList;
import java.util.List;

/**
 * Защищаемый объект в дереве разрешений (например пункт навигации) с его операциями.
 */
public class SecuredObject {

	private String id;

	private String name;

	private List<SecuredObjectPermission> permissions = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SecuredObjectPermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<SecuredObjectPermission> permissions) {
		this.permissions = permissions;
	}
}
