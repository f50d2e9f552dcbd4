/*
 * Declares the preferences editor-page extension point and lets other modules contribute page
 * suppliers to it, with both steps keyed by the same string constant.
 */
package ru.ralvotec.abi.modules.preferences.gwt.client.extensions.points;

import ru.ralvotec.abi.modules.preferences.gwt.client.editor.PreferencesEditorPage;
import ru.ralvotec.abi.workspace.extensions.BaseExtensionPointsGroup;
import ru.ralvotec.abi.workspace.extensions.SupplierExtension;
import ru.ralvotec.abi.workspace.extensions.SupplierExtensionPoint;

public class PreferencesClientExtensionPoints extends BaseExtensionPointsGroup<PreferencesClientExtensionPoints> {
	
	public static final String SEARCH_QUERY_EXTENSION = "preferences.EDITOR_PAGES_EXTENSION";
	
	/**
	 * Registers a supplier under the key that registerExtensionPoints declares, and returns
	 * registerExtension's result typed as this group.
	 */
	public PreferencesClientExtensionPoints registerPreferencesEditorPage(SupplierExtension<PreferencesEditorPage> extension) {
		return registerExtension(SEARCH_QUERY_EXTENSION, extension);
	}

	@Override
	protected void registerExtensionPoints() {
		registerExtensionPoint(new SupplierExtensionPoint<PreferencesEditorPage>(SEARCH_QUERY_EXTENSION));
	}

}
