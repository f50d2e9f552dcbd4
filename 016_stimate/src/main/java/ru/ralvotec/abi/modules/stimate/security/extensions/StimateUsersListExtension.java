/*
 * Filters and extends a user list for a viewer working within a Stimate configuration, taken from
 * the security service's current context. Entries whose stimate id has no stored record in that
 * configuration are removed. The remaining Stimate entries get the linked connection user's
 * Russian name and the configuration name and id, or are marked broken when that user is missing.
 * Non-group connection users with no stored record are then appended as new entries. The list
 * passed in is changed in place and returned.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.stimate.security.StimateUserContext;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.abi.workspace.extensions.ListTransformExtension;

public class StimateUsersListExtension implements ListTransformExtension<UserInfo, UserInfo> {

	private StimateSecurityService securityService;
	private ConnectionConfigGateway connectionConfig;
	private StimateUserDetailsRepository userDetailsRepository;

	public StimateUsersListExtension(@NotNull StimateSecurityService securityService,
									 @Nonnull ConnectionConfigGateway connectionConfig,
									 @Nonnull StimateUserDetailsRepository userDetailsRepository) {
		super();
		this.securityService = securityService;
		this.connectionConfig = connectionConfig;
		this.userDetailsRepository = userDetailsRepository;
	}

	@Override
	public List<UserInfo> transform(List<UserInfo> list) {
		// A user without a Stimate configuration (a DB user) sees the list as it is.
		StimateUserContext userContext = securityService.getUserContext();
		if (userContext == null || userContext.getConfigName() == null)
			return list;
		String configName = userContext.getConfigName();
		String configId = userContext.getConfigId();

		List<StimateUserAuthnDetailsEntity> dbDetails = userDetailsRepository.findByConfig(StimateConfigKey.of(configId, configName));

		// Collectors.toMap throws IllegalStateException on a duplicate key, so each connection
		// user id and each record id must occur at most once among this configuration's records.
		Map<Integer, StimateUserAuthnDetailsEntity> detailsByStimateUserId = dbDetails.stream()
				.collect(Collectors.toMap(StimateUserAuthnDetailsEntity::getStimateUserId, Function.identity()));

		Map<String, StimateUserAuthnDetailsEntity> detailsByAuthnId = dbDetails.stream()
				.collect(Collectors.toMap(k -> k.getId().toString(), Function.identity()));

		// Entries without a stimate id stay; only those whose id is not a record of this
		// configuration are dropped.
		list.removeIf(e -> {
			String id = e.getId("stimate");
			return id != null && !detailsByAuthnId.containsKey(id);
		});
		
		List<UserInfo> dbStimateUsersInfo = list.stream()
				.filter(ui -> ui.hasType("stimate"))
				.collect(Collectors.toList());
		
		// Group entries are left out, so they are neither matched to records nor appended below.
		List<ConnectionUser> stimateUsers = connectionConfig.getUsers(configName).stream()
				.filter(u -> !u.isGroup())
				.collect(Collectors.toList());
		
		Map<Integer, ConnectionUser> stimateUsersById = stimateUsers.stream().collect(Collectors.toMap(ConnectionUser::getId, Function.identity()));
		
		dbStimateUsersInfo.forEach(u -> {
			// Maps the entry's record id to its connection user id, then to the fetched user.
			// Because groups were filtered out, a record pointing at a group is also marked
			// broken.
			ConnectionUser connectionUser = stimateUsersById.get(detailsByAuthnId.get(u.getId("stimate")).getStimateUserId()); 
			
			if (connectionUser != null)
				u.setAttribute("stimate.russName", connectionUser.getRussName());
			else {
				u.setAttribute("stimate.russName", "[Не найден]");
				u.setAttribute("stimate.broken", "true");
			}
				
			u.setAttribute("stimate.configName", configName);
			u.setAttribute("stimate.configId", configId);
		});
		
		
		// Connection users already linked to a record are skipped. The rest are added with their
		// connection user id as stimate id, unlike linked entries, whose stimate id is a record
		// id.
		for(ConnectionUser stimateUser: stimateUsers) {
			Integer stimateUserId = stimateUser.getId();
			if (detailsByStimateUserId.containsKey(stimateUserId))
				continue;
			
			UserInfo userInfo = new UserInfo();
			userInfo.setName(stimateUser.getRussName());
			userInfo.setId("stimate", stimateUserId.toString());
			userInfo.setAttribute("stimate.russName", stimateUser.getRussName());
			userInfo.setAttribute("stimate.configName", configName);
			userInfo.setAttribute("stimate.configId", configId);
			
			list.add(userInfo);
		}
		
		return list;
	}

}
