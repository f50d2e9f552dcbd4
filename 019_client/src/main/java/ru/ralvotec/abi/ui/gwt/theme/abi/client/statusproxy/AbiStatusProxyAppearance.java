/*
 * Supplies the appearance of the drag status proxy, layering AbiStatusProxy.css over the base
 * proxy stylesheet and merging the project's common resources into the same bundle. The default
 * constructor generates the bundle and templates through GWT.create; the other constructor accepts
 * both from the caller.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.statusproxy;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.statusproxy.StatusProxyBaseAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiStatusProxyAppearance extends StatusProxyBaseAppearance {

	public interface AbiStatusProxyResources extends StatusProxyResources, ClientBundle, AbiCommonResources {

		ImageResource dropAllowed();

		ImageResource dropDisallowed();

		@Override
		@Source({"com/sencha/gxt/theme/base/client/statusproxy/StatusProxy.css", "AbiStatusProxy.css"})
		BlueStatusProxyStyle style();

	}

	public interface BlueStatusProxyStyle extends StatusProxyStyle {}

	public AbiStatusProxyAppearance() {
		this(GWT.<AbiStatusProxyResources> create(AbiStatusProxyResources.class),
		     GWT.<StatusProxyTemplates> create(StatusProxyTemplates.class));
	}

	public AbiStatusProxyAppearance(AbiStatusProxyResources resources, StatusProxyTemplates templates) {
		super(resources, templates);
	}
}
