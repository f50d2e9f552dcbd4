/*
 * Declares the single consumer extension point for extending search queries and gives a typed
 * helper to register consumers of SearchQueryExtensionContext under its key.
 */
package ru.ralvotec.abi.modules.search.extensions.points;

import ru.ralvotec.abi.workspace.extensions.BaseExtensionPointsGroup;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtensionPoint;

public class SearchServerExtensionPoints extends BaseExtensionPointsGroup<SearchServerExtensionPoints> {
    
    /**
     * The same key is used here for registration and by SearchServerExtensions.extendQuery when
     * applying, so both must match.
     */
    public static final String SEARCH_QUERY_EXTENSION = "search.SEARCH_QUERY_EXTENSION";
    
    public SearchServerExtensionPoints registerQueryExtension(ConsumerExtension<SearchQueryExtensionContext> ext) {
	return registerExtension(SEARCH_QUERY_EXTENSION, ext);
    }
    

    @Override
    protected void registerExtensionPoints() {
	registerExtensionPoint(new ConsumerExtensionPoint<>(SEARCH_QUERY_EXTENSION));
    }

}
