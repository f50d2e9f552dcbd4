/*
 * Holds the list of permission rows that the permissions editor works on. The constructor and
 * setAll copy the given list into a new ArrayList, so later changes to the caller's list don't
 * reach the model, but getAll hands out the internal list itself.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import java.util.ArrayList;
import java.util.List;

public class PermissionsEditorModel {

	private List<SecuredObjectPermission> all = new ArrayList<>();

	public PermissionsEditorModel() {	}

	public PermissionsEditorModel(List<SecuredObjectPermission> all) {
		super();
		this.all = new ArrayList<>(all);
	}

	public List<SecuredObjectPermission> getAll() {
		return all;
	}

	public void setAll(List<SecuredObjectPermission> all) {
		this.all = new ArrayList<>(all);
	}

	@Override
	public String toString() {
		return "PermissionsEditorModel [all=" + all + "]";
	}
}
