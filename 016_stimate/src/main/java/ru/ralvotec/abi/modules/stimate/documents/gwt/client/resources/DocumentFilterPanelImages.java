/*
 * Declares a GWT ClientBundle of icons for the document filter panel, such as saving, applying and
 * deleting filters and adding items; GWT.create generates the implementation, and INSTANCE is the
 * shared instance through which each icon is fetched.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface DocumentFilterPanelImages extends ClientBundle {
    DocumentFilterPanelImages INSTANCE = GWT.create(DocumentFilterPanelImages.class);

    @Source("apply_saved_filter.png")
    ImageResource applySavedFilter();

    @Source("delete_filter.png")
    ImageResource deleteFilter();

    @Source("save_filter.png")
    ImageResource saveFilter();

    @Source("filter_settings.png")
    ImageResource filterSettings();

    @Source("delete.png")
    ImageResource delete();

    @Source("add_small.png")
    ImageResource add();

    @Source("add_child_small.png")
    ImageResource addChild();

    @Source("curr_filter.png")
    ImageResource currFilter();
}
