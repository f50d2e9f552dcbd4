/*
 * GWT ClientBundle holding the security module's images. $ is the shared instance made by
 * GWT.create, and lock.png is resolved relative to this package.
 */
package ru.ralvotec.abi.modules.security.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface SecurityResources extends ClientBundle {
    public static final SecurityResources $ = GWT.create(SecurityResources.class);

    @Source("lock.png")
    ImageResource securityNavItemIcon();
}
