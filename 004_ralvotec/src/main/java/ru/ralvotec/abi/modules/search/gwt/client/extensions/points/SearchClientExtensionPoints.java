/*
 * Declares the single extension point for search client plugins, plus a typed helper that
 * registers a plugin under it.
 */
package ru.ralvotec.abi.modules.search.gwt.client.extensions.points;

import ru.ralvotec.abi.workspace.extensions.BaseExtensionPointsGroup;
import ru.ralvotec.abi.workspace.extensions.RegistryExtensionPoint;

public class SearchClientExtensionPoints extends BaseExtensionPointsGroup<SearchClientExtensionPoints> {

    public final static String SEARCH_CLIENT_EXTENSION = "search.SEARCH_CLIENT_EXTENSION";

    /**
     * Registers under the same key that registerExtensionPoints declares, and returns the group
     * type so that registrations can chain.
     */
    public SearchClientExtensionPoints registerSearchExtension (SearchClientExtension extension) {
        return registerExtension(SEARCH_CLIENT_EXTENSION, extension);
    }
    
    @Override
    protected void registerExtensionPoints() {
        registerExtensionPoint(new RegistryExtensionPoint<SearchClientExtension>(SEARCH_CLIENT_EXTENSION));
    }

}
