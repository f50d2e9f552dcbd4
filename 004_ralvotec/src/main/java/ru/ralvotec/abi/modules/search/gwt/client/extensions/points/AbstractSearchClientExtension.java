/*
 * Base for search extensions: it stores the provider type as the registry key and gives do-nothing
 * or null defaults, so a subclass must at least supply getTitle.
 */
package ru.ralvotec.abi.modules.search.gwt.client.extensions.points;

import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.modules.search.model.SearchResultItem;

public abstract class AbstractSearchClientExtension implements SearchClientExtension {

    private String type;

    /**
     * The type given here should equal the type carried by the results this extension handles,
     * because SearchClientService looks extensions up by item type.
     */
    public AbstractSearchClientExtension(String type) {
        this.type = type;
    }

    @Override
    public String getKey() {
        return type;
    }

    @Override
    public void onSearchItemSelected(SearchResultItem selected) {
        // do nothing;
    };

    @Override
    public ImageResource getIcon() {
        return null;
    }

    @Override
    public String getSearchResultItemInfo(SearchResultItem searchResultItem) {
        return null;
    }

}
