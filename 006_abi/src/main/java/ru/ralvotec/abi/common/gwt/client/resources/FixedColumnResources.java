/*
 * Bundles the fixed-column stylesheet with its three class names; the _injected array makes the
 * stylesheet get injected into the page when the interface's static fields are initialised.
 */
package ru.ralvotec.abi.common.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public interface FixedColumnResources extends ClientBundle {
	public static final FixedColumnResources INSTANCE = GWT.create(FixedColumnResources.class);
	public static final boolean[] _injected = {INSTANCE.css().ensureInjected()};

  public static interface FixedColumnStyle extends CssResource {
		String fixedColumn();
		String lastFixedColumn();
		String fixedColumnCell();
	}

	@Source("FixedColumnStyle.css")
	public FixedColumnStyle css();

}
