/*
 * Adds to authentication details after login and returns the same object with its changes. For
 * attached users with a "stimate" id, it fills a missing username and workplace from the stored
 * details. For every user, it adds the revoked permissions from StimateSecurityService. With the
 * auto-assign option on, it grants the superadmin role to holders of stimate.ADMIN. Finally it
 * copies the current session id into the request parameters.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import com.google.common.base.Strings;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.RoleRepository;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.model.RoleEntity;
import ru.ralvotec.abi.modules.security.model.UserEntity;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.stimate.security.StimateSecurityConfigurationProperties;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.abi.workspace.extensions.ProviderExtension;
import ru.ralvotec.common.shared.util.SafeUtils;

public class StimateAuthnDetailsExtender 
		implements ProviderExtension<	WorkspaceWebAuthenticationDetails
									, 	WorkspaceWebAuthenticationDetails> {
	private final StimateUserDetailsRepository userDetailsRepository;
	private final ConnectionConfigGateway connectionConfigGateway;
	private final StimateSecurityService stimateSecurityService;
	private final StimateSecurityConfigurationProperties properties;
	private final UserRepository userRepository;
	private final RoleRepository roleRepo;
	
	

	public StimateAuthnDetailsExtender(StimateUserDetailsRepository userDetailsRepository,
			ConnectionConfigGateway connectionConfigGateway,
			StimateSecurityService stimateSecurityService,
			StimateSecurityConfigurationProperties properties, 
			UserRepository userRepository,
			RoleRepository roleRepo) {
		this.userDetailsRepository = userDetailsRepository;
		this.connectionConfigGateway = connectionConfigGateway;
		this.stimateSecurityService = stimateSecurityService;
		this.properties = properties;
		this.userRepository = userRepository;
		this.roleRepo = roleRepo;
	}


	@Override
	public WorkspaceWebAuthenticationDetails get(WorkspaceWebAuthenticationDetails details) {
		WorkspaceUserDetails userDetails = details.getUserDetails();
		// The "stimate" id is converted to an Integer and used as the primary key of the details
		// entity.
		if(userDetails.isAttached() && userDetails.hasType("stimate")) {
			StimateUserAuthnDetailsEntity detailsEntity = 
					userDetailsRepository.findOne(SafeUtils.toInteger(userDetails.getId("stimate")));
			// A username that is already present is kept. Otherwise "pfr" requests take the user's
			// name, and all others take the connection user's russName.
			if(details.getParameter("username")==null) {
				String type = details.getParameter("type"); // pfr
				
				// A missing type parameter falls through to the connection user lookup.
				if("pfr".equals(type))
					details.setParameter("username", userDetails.getName());
				else {
					// Looked up by the stored config name and connection-file id.
					ConnectionUser connectionUser = 
							connectionConfigGateway.findUserById(detailsEntity.getConfig().getName(), detailsEntity.getStimateUserId());
					details.setParameter("username", connectionUser.getRussName());
				}
			}
			// The last-used workplace is written to both the parameter and the user attribute, the
			// two places postProcessAuthentication reads before it falls back.
			if(Strings.isNullOrEmpty(details.getParameter("stimate.workplace"))) {
				details.setParameter("stimate.workplace", detailsEntity.getLastUsedWorkplace());
				userDetails.setAttribute("stimate.workplace", detailsEntity.getLastUsedWorkplace());
			}
		}
		// Revoked permissions are added for every user, not only for attached "stimate" users.
		userDetails.getRevokedPermissions().addAll(stimateSecurityService.getRevokedPermissions(userDetails));
		// With the option on, holders of stimate.ADMIN get the superadmin role on both the stored
		// user (an attached one) and the current session; the contains checks stop duplicates.
		if(properties.isAutoAssignStimateAdminSystemAdminRole() 
				&& userDetails.getPermissions().contains(new WildcardPermission("stimate.ADMIN"))) {
			// Without a workspace id, only the session's roles change. The stored user's role
			// collection is changed in place, with no save call here.
			UserEntity user = userDetails.getId() != null ? userRepository.findOne(userDetails.getId()) : null;
			RoleEntity adminRole = roleRepo.findByName("superadmin");
			if(adminRole!=null) {
				if(user != null && !user.getRoles().contains(adminRole)) {
					user.getRoles().add(adminRole);
				}
				if(!userDetails.getRoles().contains(adminRole)) {
					userDetails.getRoles().add(adminRole);
				}
			}
		}
		// The session id is copied only when the session holder returns a session.
		StimateSession stimateSession = StimateSessionManager.getStimateSession();
		if(stimateSession!=null) {
			details.setParameter("stimateSessionId", stimateSession.getId());
		}
		return details;
	}
	

}
