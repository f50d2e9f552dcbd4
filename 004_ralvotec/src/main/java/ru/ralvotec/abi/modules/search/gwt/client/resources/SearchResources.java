/*
 * GWT client bundle that holds the search stylesheet and icons; loading the interface creates the
 * bundle and injects the CSS into the page.
 */
package ru.ralvotec.abi.modules.search.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.listview.ListViewDefaultAppearance;

public interface SearchResources extends ClientBundle {

    SearchResources INSTANCE = GWT.create(SearchResources.class);
    /**
     * Evaluating this initializer during interface initialization calls ensureInjected, so the
     * styles are in the page before any CSS class name is used.
     */
    @SuppressWarnings("unused")
    static boolean[] _injected = { INSTANCE.css().ensureInjected() };
    SearchCss CSS = INSTANCE.css();

    /**
     * The import lets search.css style classes of the default GXT list view appearance.
     */
    @Source("search.css")
    @CssResource.Import(ListViewDefaultAppearance.ListViewDefaultStyle.class)
    SearchCss css();

    ImageResource searchViewIcon();

    ImageResource searchViewIcon32();

    public interface SearchCss extends CssResource {

        String searchResults();

        String icon();

        String info();

        String typeTitle();

        String additionalInfo();

        String searchBoxList();

        String searchItem();

    }

}
