/*
 * Creates a Stimate account on request. A new connection user with the request's password is added
 * to the configuration named by the stimate.configName parameter, and an enabled authentication
 * record pointing to it is returned. The record's configuration key pairs that name with the GUID
 * from the configuration's system parameters.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import java.util.ArrayList;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.modules.security.model.AccountCreateRequest;
import ru.ralvotec.abi.modules.security.model.UserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.abi.workspace.extensions.FunctionExtension;

public class StimateUserSelfAccountCreator implements FunctionExtension<AccountCreateRequest, UserAuthnDetailsEntity> {

	private final ConnectionConfigGateway connectionConfig;
	
	public StimateUserSelfAccountCreator(ConnectionConfigGateway connectionConfig) {
		super();
		this.connectionConfig = connectionConfig;
	}

	@Override
	public UserAuthnDetailsEntity apply(AccountCreateRequest account) {
		String configName = account.getParams().get("stimate.configName");
		
		ConnectionUser stimateUser = new ConnectionUser();
		stimateUser.setPassword(account.getPassword());
		// The account username becomes the connection user's Russian name; it gets no workplaces.
		stimateUser.setRussName(account.getUsername());
		stimateUser.setWorkplaces(new ArrayList<>());
		// The returned user replaces the local object because its id is needed for the record.
		stimateUser = this.connectionConfig.addUser(configName, stimateUser);
		
		StimateUserAuthnDetailsEntity details = new StimateUserAuthnDetailsEntity();
		details.setEnabled(true);
		
		String configId = connectionConfig.getConnectionSysParams(configName).getGuid();
		StimateConfigKey configKey = StimateConfigKey.of(configId, configName);
		
		details.setConfig(configKey);
		details.setStimateUserId(stimateUser.getId()); 
		// This method neither saves the record nor sets its local user; it only fills the enabled
		// flag, configuration and connection user id.
		return details;
	}

}
