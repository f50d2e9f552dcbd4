/*
 * Client-side extensions group for the preferences module; its only operation gathers the editor
 * pages contributed under the key that the matching points group declares.
 */
package ru.ralvotec.abi.modules.preferences.gwt.client.extensions;

import java.util.List;

import ru.ralvotec.abi.modules.preferences.gwt.client.editor.PreferencesEditorPage;
import ru.ralvotec.abi.modules.preferences.gwt.client.extensions.points.PreferencesClientExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.BaseExtensionsGroup;

public class PreferencesClientExtensions extends BaseExtensionsGroup<PreferencesClientExtensions> {
	
	public List<PreferencesEditorPage> getEditorPages(){
		return apply(PreferencesClientExtensionPoints.SEARCH_QUERY_EXTENSION);
	}

}
