/*
 * Contract for a search provider's client plugin: it reacts when one of its results is selected
 * and supplies an icon, a title and per-item info text.
 */
package ru.ralvotec.abi.modules.search.gwt.client.extensions.points;

import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.modules.search.model.SearchResultItem;
import ru.ralvotec.abi.workspace.extensions.RegistryExtension;

public interface SearchClientExtension extends RegistryExtension {

    /**
     * Called only after the server reports that the item is not orphaned.
     */
    public void onSearchItemSelected(SearchResultItem selected);

    public ImageResource getIcon();

    public String getTitle();

    public String getSearchResultItemInfo(SearchResultItem searchResultItem);

}
