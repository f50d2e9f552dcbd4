/*
 * Client bundle that adds the workspace stylesheet to the shared resources; INSTANCE is produced
 * by GWT deferred binding.
 */
package ru.ralvotec.abi.modules.app.gwt.client.workspace;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * UI resources
 *
 */
public interface SimpleWorkspaceResources extends AbiCommonResources {

	public interface SimpleWorkspaceStyles extends CssResource {
		String mainMenuSite();
	}
	
    public final static SimpleWorkspaceResources INSTANCE = GWT.create(SimpleWorkspaceResources.class);
    /**
     * Calling ensureInjected in a static field initializer injects the stylesheet once, when the
     * interface is first initialized, because an interface cannot hold a static block.
     */
    public final static boolean[] _injected = { INSTANCE.css().ensureInjected() };

    @ClientBundle.Source("SimpleWorkspaceStyles.css")
    SimpleWorkspaceStyles css();

}
