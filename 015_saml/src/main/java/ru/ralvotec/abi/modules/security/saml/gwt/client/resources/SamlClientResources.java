/*
 * GWT image bundle whose generated shared instance $ supplies the SAML icon used by the security
 * extension.
 */
package ru.ralvotec.abi.modules.security.saml.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface SamlClientResources extends ClientBundle {
	public static final SamlClientResources $ = GWT.create(SamlClientResources.class);
	ImageResource saml();
}
