/*
 * Builds a WorkspaceUserDetails for a UserInfo that carries a Stimate id, username or
 * configuration name. It returns null when the info has none of these. A configuration name or id
 * missing from the info is taken from the security service's current StimateUserContext, when one
 * exists. Shared users get their stored username as display name. Other users must resolve, by
 * numeric id, to a connection user in the configuration's user list, whose Russian name becomes
 * the display name; if that fails, null is returned.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import java.util.ArrayList;
import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.stimate.security.StimateUserContext;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.abi.workspace.extensions.ProviderExtension;

public class StimateUserDetailsProviderExtension implements ProviderExtension<WorkspaceUserDetails, UserInfo> {

	private StimateSecurityService securityService;
	private ConnectionConfigGateway connectionConfig;

	public StimateUserDetailsProviderExtension(@NotNull StimateSecurityService securityService,
			@Nonnull ConnectionConfigGateway connectionConfig) {
		super();
		this.securityService = securityService;
		this.connectionConfig = connectionConfig;
	}

	@Override
	public WorkspaceUserDetails get(UserInfo userInfo) {
		
		String stimateUserId = userInfo.getId("stimate");
		String stimateUsername = userInfo.getAttribute("stimate.username");
		String configName = userInfo.getAttribute("stimate.configName");
		
		// With none of the three Stimate values, the info is not treated as a Stimate user and no
		// details are produced.
		if (stimateUserId == null && stimateUsername == null && configName == null)
			return null;
		
		// Only reached when at least one of the three values is set; a missing or non-numeric id
		// is kept as null here.
		Integer id = parseId(stimateUserId);
		String configId = userInfo.getAttribute("stimate.configId");
		
		StimateUserContext userContext = securityService.getUserContext();
		// Values set on the info take precedence; the context only fills gaps, and a null context
		// leaves them unchanged.
		if (userContext != null) {
			if (configName == null)
				configName = userContext.getConfigName();
			if (configId == null)
				configId = userContext.getConfigId();
		}
		
		WorkspaceUserDetails userDetails = WorkspaceUserDetails.create();
		userDetails.setId(userInfo.getId());
		userDetails.setCompositeId(userInfo.getCompositeId());
		// Permissions, groups and roles always start empty here; only the id, composite id and
		// attributes come from the info.
		userDetails.setPermissions(new HashSet<>());
		userDetails.setGroups(new ArrayList<>());
		userDetails.setRoles(new ArrayList<>());
		userDetails.setAttributes(userInfo.getAttributes());

		if ("true".equals(userInfo.getAttribute("stimate.shared"))) {
			// Reads the username from the attributes just set on the details from the info, not
			// from the local variable.
			userDetails.setName(userDetails.getAttribute("stimate.username"));
		} else {
			// A non-shared user needs a numeric id; a missing or unparsable id ends with null.
			if (id == null)
				return null;
			// Linear search of the configuration's users; the first with an equal id wins, and no
			// match gives null below.
			ConnectionUser user = connectionConfig.getUsers(configName).stream()
					.filter(e -> e.getId() == id.intValue())
					.findFirst().orElse(null);
			if (user == null)
				return null;
			
			userDetails.setName(user.getRussName());
		}

		return userDetails;
	}

	/**
	 * Returns null instead of throwing for null or non-numeric input, e.g. "12" gives 12 and "12a"
	 * gives null.
	 */
	private static Integer parseId(String value) {
		if (value == null)
			return null;
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
