/*
 * GWT client bundle with the checked and unchecked state images, reached through INSTANCE, which
 * GWT.create makes by deferred binding.
 */
package ru.ralvotec.abi.common.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface ActionStatesResources extends ClientBundle {
    ActionStatesResources INSTANCE =  GWT.create(ActionStatesResources.class);

    @Source("checked.png")
    ImageResource checked();

    @Source("unchecked.png")
    ImageResource unchecked();

}
