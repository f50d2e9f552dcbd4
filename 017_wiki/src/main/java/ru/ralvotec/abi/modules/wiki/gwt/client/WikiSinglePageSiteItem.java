/*
 * Workspace site item whose content is a single wiki page view opened at the given path.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client;

import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;

public class WikiSinglePageSiteItem extends ComponentSiteItem {
    public WikiSinglePageSiteItem(String id, String title, String startPagePath) {
        super(id, title);
        setComponent(new WikiSinglePageView(startPagePath));
    }
}
