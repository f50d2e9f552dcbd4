/*
 * Registers a workspace module with the id "dashboard" as an Errai IOC entry point. Both of its
 * contribution hooks leave their mapped contributions empty.
 */
package ru.ralvotec.abi.modules.dashboard.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

@EntryPoint
public class Dashboard  extends BaseModule {

	public Dashboard() {
	}
	
	@Override
	public String getId() {
		return "dashboard";
	}
	
	/**
	 * Leaves cfg untouched, so this module adds no entry under any key.
	 */
	@Override
	public void  contributeNavigation(MappedContribution<String, NavigationItem> cfg) {
	}

	@Override
	public void  contributeSiteItems(MappedContribution<String, SiteItem> cfg) {
	}

}
