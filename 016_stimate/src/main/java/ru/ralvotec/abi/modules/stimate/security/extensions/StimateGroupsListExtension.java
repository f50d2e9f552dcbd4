package ru.ralvotec.abi.modules.stimate.security.extensions;

import java.util.List;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.modules.stimate.security.StimateUserContext;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.abi.workspace.extensions.ListTransformExtension;

/**
 * Appends the groups of the current user's connection config to a group list; users that are not
 * groups are skipped.
 */
public class StimateGroupsListExtension implements ListTransformExtension<GroupSummary, GroupSummary> {
	private ConnectionConfigGateway connectionConfigGateway;

	private StimateSecurityService stimateSecurityService;

	public StimateGroupsListExtension(ConnectionConfigGateway connectionConfigGateway,
			StimateSecurityService stimateSecurityService) {
		this.connectionConfigGateway = connectionConfigGateway;
		this.stimateSecurityService = stimateSecurityService;
	}

	@Override
	public List<GroupSummary> transform(List<GroupSummary> list) {
		// Mutates and returns the given list, so the caller's list must be modifiable; the config
		// name comes from the current user context, and a user without one gets no Stimate groups.
		StimateUserContext userContext = stimateSecurityService.getUserContext();
		if (userContext == null || userContext.getConfigName() == null)
			return list;
		connectionConfigGateway.getUsers(userContext.getConfigName()).stream()
				.filter(ConnectionUser::isGroup).map(u -> toGroupSummary(u)).forEach(list::add);
		return list;
	}

	private GroupSummary toGroupSummary(ConnectionUser u) {
		// The group id is the numeric id as a string, e.g. 42 becomes "42", and the source is
		// tagged "stimate".
		return new GroupSummary(Integer.toString(u.getId()), u.getRussName(), "stimate");
	}
}
