/*
 * Shared identifiers for the wiki: the module id, the security object class used in permission
 * strings, a cookie name, a link attribute name and the view type.
 */
package ru.ralvotec.abi.modules.wiki;

public class WikiConstants {
    public static final String MODULE_ID = "wiki";
    public static final String SECURITY_OBJECT_CLASS = "workspace.wiki";

    public static final String PAGEPATH_COOKIE = "wikiPagePath";
    public static final String LINK_ACTION_ATTRIBUTE = "data-wiki-action";

    public static final String WIKI_VIEW_TYPE = "wiki.view";
}
