/*
 * Image bundle for the audit module; INSTANCE is created through GWT.create, and settings() serves
 * the bundled PNG.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface AuditResources extends ClientBundle {

	public static final AuditResources INSTANCE = GWT.create(AuditResources.class);

	@Source("1440557809_advancedsettings.png") ImageResource settings();

}
