/*
 * Server-side search extension group: extendQuery hands a SearchQueryExtensionContext to whatever
 * extensions are registered under SearchServerExtensionPoints.SEARCH_QUERY_EXTENSION, using the
 * apply inherited from the base group.
 */
package ru.ralvotec.abi.modules.search.extensions;

import ru.ralvotec.abi.modules.search.extensions.points.SearchQueryExtensionContext;
import ru.ralvotec.abi.modules.search.extensions.points.SearchServerExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.BaseExtensionsGroup;

/**
 * Расширения для сервера единой поисковой системы
 * 
 */
public class SearchServerExtensions extends BaseExtensionsGroup<SearchServerExtensions> {
    
    public void extendQuery(SearchQueryExtensionContext ctx) {
	apply(SearchServerExtensionPoints.SEARCH_QUERY_EXTENSION, ctx);
    }

}
