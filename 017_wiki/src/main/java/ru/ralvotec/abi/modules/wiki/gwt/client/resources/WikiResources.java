/*
 * Client bundle of two wiki image resources, reached through the shared deferred-binding instance
 * $ so callers need not call GWT.create themselves.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client.resources;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface WikiResources extends ClientBundle {
	public static final WikiResources $ = GWT.create(WikiResources.class);

	public ImageResource wiki16();

	public ImageResource wiki32();
}
