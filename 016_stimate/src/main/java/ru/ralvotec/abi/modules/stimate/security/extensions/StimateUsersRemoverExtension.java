/*
 * Deletes, from the current Stimate configuration, the connection users behind a list of user
 * entries. Entries without a numeric stimate id are skipped. The configuration name is read from
 * the user context once, at the first entry that has such an id. For attached entries the stimate
 * id is a stored record id, which the repository resolves to the connection user id. For other
 * entries it is already the connection user id.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import java.util.List;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.common.shared.util.SafeUtils;

public class StimateUsersRemoverExtension implements ConsumerExtension<List<UserInfo>> {

	private final StimateSecurityService securityService;
	private final ConnectionConfigGateway connectionConfigGateway;
	private final StimateUserDetailsRepository userDetailsRepository; 
	
	public StimateUsersRemoverExtension(StimateSecurityService securityService,
			ConnectionConfigGateway connectionConfigGateway,
			StimateUserDetailsRepository userDetailsRepository) {
		super();
		this.securityService = securityService;
		this.connectionConfigGateway = connectionConfigGateway;
		this.userDetailsRepository = userDetailsRepository;
	}

	@Override
	public void consume(List<UserInfo> value) {
		String configName = null;
		
		for(UserInfo userInfo: value) {
			Integer id = SafeUtils.toInteger(userInfo.getId("stimate"), null);
			if (id == null)
				continue;
			if (configName == null)
				configName = securityService.getUserContext().getConfigName();
			if (userInfo.isAttached()) {
				StimateUserAuthnDetailsEntity details = userDetailsRepository.findOne(id);
				int stimateUserId = details.getStimateUserId();
				// Only the connection user is removed; this method does not delete the stored
				// record.
				connectionConfigGateway.removeUser(configName, stimateUserId);
			} else {
				int stimateUserId = id;
				connectionConfigGateway.removeUser(configName, stimateUserId);
			}
		}
	}
}
