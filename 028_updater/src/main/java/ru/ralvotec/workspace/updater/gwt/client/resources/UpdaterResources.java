/*
 * GWT client bundle for the update icon; the static $ instance is created once through GWT.create.
 */
package ru.ralvotec.workspace.updater.gwt.client.resources;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface UpdaterResources extends ClientBundle
{
    UpdaterResources $ = GWT.create(UpdaterResources.class);

    @Source("update.png")
    ImageResource updateIcon();
}
