/*
 * Supplies a WorkspaceUser for identities of type "stimate", built from a connection user and its
 * stored authentication details. The connection user is found by name in the config named by the
 * identity's stimate.configName parameter. Its details are then found by a config key of GUID plus
 * name and by the connection user's id. If the type differs or either lookup finds nothing, get
 * returns null.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collections;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.modules.security.model.WorkspaceUserIdentity;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceUser;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.abi.workspace.extensions.ProviderExtension;
import ru.ralvotec.common.shared.util.SafeUtils;

public class StimateSpringUserDetailsProviderExtension
		implements ProviderExtension<WorkspaceUser, WorkspaceUserIdentity> {

	private StimateUserDetailsRepository detailsRepo;
	private ConnectionConfigGateway connectionConfig;

	public StimateSpringUserDetailsProviderExtension(StimateUserDetailsRepository detailsRepo,
			ConnectionConfigGateway connectionConfig) {
		this.detailsRepo = detailsRepo;
		this.connectionConfig = connectionConfig;
	}

	@Override
	public WorkspaceUser get(WorkspaceUserIdentity arg) {
		if (!"stimate".equals(arg.getType()))
			return null;
		String username = arg.getUsername();
		String configName = arg.getParameter("stimate.configName");
		String workplace = arg.getParameter("stimate.workplace");
		ConnectionUser connectionUser = connectionConfig.findUserByName(configName, username);
		if (connectionUser == null)
			return null;
		Integer stimateUserId = connectionUser.getId();
		// идентификатор конфигурации берётся из параметров подключения
		String configId = connectionConfig.getConnectionSysParams(configName).getGuid();
		StimateUserAuthnDetailsEntity details = detailsRepo.findByConfigAndStimateUserId(StimateConfigKey.of(configId, configName), stimateUserId);
		if (details == null)
			return null;
		// SafeUtils.safeGet with "" as the fallback supplies the password, and the same value goes
		// into both the user and the password parameter.
		String pwd = SafeUtils.safeGet(connectionUser.getPassword(),"");
		// The principal name is the linked workspace user's name from the details, while the
		// username parameter carries the connection user's russName; no authorities are granted.
		WorkspaceUser workspaceUser = new WorkspaceUser(details.getUser().getName(), pwd, Collections.emptyList());
		// The parameters repeat the identity's type, config name and workplace under the same keys
		// that get reads from an identity.
		ListMultimap<String, String> params = ArrayListMultimap.create();
		params.put("type", arg.getType());
		params.put("username", connectionUser.getRussName());
		params.put("password", pwd);
		params.put("stimate.configName", configName);
		params.put("stimate.workplace", workplace);
		workspaceUser.setParams(params);
		return workspaceUser;
	}
}
