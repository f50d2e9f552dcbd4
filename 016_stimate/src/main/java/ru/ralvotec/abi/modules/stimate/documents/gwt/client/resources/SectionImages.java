/*
 * Provides the two group icons, for reports and documents, through a GWT-generated ClientBundle
 * reached via INSTANCE.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface SectionImages extends ClientBundle {

    SectionImages INSTANCE = GWT.create(SectionImages.class);

    @Source("reports.png")
    ImageResource reportsGroup();

    @Source("documents.png")
    ImageResource documentsGroup();

}
