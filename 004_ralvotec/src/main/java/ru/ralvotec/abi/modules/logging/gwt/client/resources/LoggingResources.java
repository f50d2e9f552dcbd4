/*
 * Declares a GWT client bundle with one image, exposed through the generated instance in the
 * static $ field.
 */
package ru.ralvotec.abi.modules.logging.gwt.client.resources;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface LoggingResources extends ClientBundle {

    public static final LoggingResources $ = GWT.create(LoggingResources.class);

    public ImageResource icon();

}
