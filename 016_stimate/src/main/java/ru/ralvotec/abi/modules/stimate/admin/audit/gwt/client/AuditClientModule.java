/*
 * Client module "stimate.audit". On initialize it registers a factory that builds an AuditView
 * from the context's section and this module's id.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.views.AuditView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.StimateViewRegister;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;

@EntryPoint
public class AuditClientModule extends BaseModule {

	@Override
	public String getId() {
		return "stimate.audit";
	}

	@Override
	public void initialize() {
		// The braced string is the key the view is registered under.
		StimateViewRegister.register("{B467C12A-3650-4161-AE58-CC54161596CA}", c -> new AuditView(c.getSection(), getId()));
	}

}
