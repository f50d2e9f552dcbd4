/*
 * Bundles ListView.css as a GWT client resource and injects the stylesheet once, when the
 * interface is first initialized.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.resources;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;

public interface ListViewResources extends ClientBundle {

	ListViewResources INSTANCE = GWT.create(ListViewResources.class);
	@Source("ListView.css")
	ListViewStyle css();

	ListViewStyle css = INSTANCE.css();

	/**
	 * This array exists only to force ensureInjected during static initialization.
	 */
	boolean[] _injected = { INSTANCE.css().ensureInjected() };

}
