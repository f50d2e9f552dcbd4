/*
 * Resolves the client-side search extension registered for a search result's provider type.
 */
package ru.ralvotec.abi.modules.search.gwt.client.extensions;

import ru.ralvotec.abi.modules.search.gwt.client.extensions.points.SearchClientExtension;
import ru.ralvotec.abi.modules.search.gwt.client.extensions.points.SearchClientExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.BaseExtensionsGroup;

/**
 * Extension group to register types for search
 *
 */
public class SearchClientExtensions extends BaseExtensionsGroup<SearchClientExtensions> {

    /**
     * Looks the type up under the search extension point; SearchClientService treats a null result
     * as no handler for that type.
     */
    public SearchClientExtension getExtension(String providerType) {
        return apply(SearchClientExtensionPoints.SEARCH_CLIENT_EXTENSION, providerType);
    }

}
