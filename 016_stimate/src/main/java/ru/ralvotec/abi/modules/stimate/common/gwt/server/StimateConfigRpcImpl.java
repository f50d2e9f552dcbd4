/*
 * Serves the client's configuration requests by forwarding them to ConfigGateway. getConfiguration
 * is the only method that adds anything: it fills in parameters from the extension hook, the PFR
 * passport login flag and the logout URL from the two security property beans.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.config.ConfigGateway;
import ru.ralvotec.abi.gateway.config.model.PersonalAccount;
import ru.ralvotec.abi.gateway.config.model.StartPage;
import ru.ralvotec.abi.gateway.config.model.StimateConfiguration;
import ru.ralvotec.abi.gateway.core.model.ToolsContainer;
import ru.ralvotec.abi.modules.security.SecurityConfugurationProperties;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateConfigRpc;
import ru.ralvotec.abi.modules.stimate.security.StimateSecurityConfigurationProperties;
import ru.ralvotec.abi.workspace.extensions.Extensions;

@Service
public class StimateConfigRpcImpl implements StimateConfigRpc {

	@Autowired
	private ConfigGateway gateway;

	@Autowired
	private Extensions extensions;
	
	@Autowired
	private StimateSecurityConfigurationProperties properties;
	
	@Autowired
	private SecurityConfugurationProperties securityProperties;
	
	@Override
	public ToolsContainer getWorkPlaceTools() {
		return gateway.getWorkPlaceTools();
	}

	@Override
	public ToolsContainer getSectionTools(String sectionId) {
		return gateway.getSectionTools(sectionId);
	}

	@Override
	public StimateConfiguration getConfiguration() {
		StimateConfiguration configuration = gateway.getConfiguration();
		
		// let extensions contribute client-side parameters
		HashMap<String, String> params = new HashMap<>();
		// A new map is built on each call and passed inside an Object array to the extension hook
		// "stimate.common.clientConfigConsumer". Whatever the map holds afterwards is set on the
		// configuration, so it is empty if no extension adds to it.
		extensions.apply("stimate.common.clientConfigConsumer", new Object[] {params});
		configuration.setParams(params);
		
		// The gateway must return a configuration, because it is modified here with no null check.
		boolean isPfrLoginEnabled = this.properties.isLoginByPfrPassportEnabled();
		configuration.setPfrLoginEnable(isPfrLoginEnabled);
		
		configuration.setLogoutUrl(securityProperties.getLogoutUrl());

		return configuration;
	}

	@Override
	public StartPage getStartPage() {
		return gateway.getStartPage();
	}

	@Override
	public PersonalAccount getPersonalAccountContent(String path) {
		return gateway.getPersonalAccountContent(path);
	}
}
