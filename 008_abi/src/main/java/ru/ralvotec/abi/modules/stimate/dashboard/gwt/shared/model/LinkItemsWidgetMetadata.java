/*
 * Metadata holding an array of LinkItem; the getter returns the stored array itself, so changes to
 * it show through.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

public class LinkItemsWidgetMetadata extends WidgetMetadata {

    private static final long serialVersionUID = 1;

    private LinkItem[] linkItems;

    public LinkItem[] getLinkItems() {
        return linkItems;
    }

    public void setLinkItems(LinkItem[] linkItems) {
        this.linkItems = linkItems;
    }

}
