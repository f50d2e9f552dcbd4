/*
 * Writes a Stimate user's edited details back to both the connection configuration and the local
 * authentication-details repository. consume acts only on details of type stimate. It resolves the
 * configuration name and id as the provider does: attributes first, then the current user context.
 * It then takes one of three paths. With no usable Stimate id, it creates a connection user and a
 * new record linked to the local user. For details that are not attached, it records a link to an
 * existing connection user when a local user id is present, then updates that user. For attached
 * details, it updates the stored record and the connection user, recreating the latter if it is
 * gone.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.model.UserEntity;
import ru.ralvotec.abi.modules.stimate.security.StimateUserContext;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;

public class StimateUserDetailsUpdaterExtension implements ConsumerExtension<WorkspaceUserDetails> {
	
	private final StimateSecurityService securityService;
	private final ConnectionConfigGateway connectionConfig;
	private final StimateUserDetailsRepository detailsRepository;
	private final UserRepository userRepository;

	public StimateUserDetailsUpdaterExtension(StimateSecurityService securityService,
			ConnectionConfigGateway connectionConfig,
			StimateUserDetailsRepository detailsRepository,
			UserRepository userRepository) {
		super();
		this.securityService = securityService;
		this.connectionConfig = connectionConfig;
		this.detailsRepository = detailsRepository;
		this.userRepository = userRepository;
	}

	@Override
	public void consume(WorkspaceUserDetails userDetails) {
		if (!userDetails.hasType("stimate"))
			return;
		
		// A missing or non-numeric stimate id becomes -1, which selects the creation branch below.
		int authnId = SafeUtils.toInteger(userDetails.getId("stimate"), -1);
		
		String configName = userDetails.getAttribute("stimate.configName");
		String configId = userDetails.getAttribute("stimate.configId");
		
		StimateUserContext userContext = securityService.getUserContext();
		if (userContext != null) {
			if (configName == null)
				configName = userContext.getConfigName();
			if (configId == null)
				configId = userContext.getConfigId();
		}
		
		StimateConfigKey configKey = new StimateConfigKey(configId, configName);
		
		if (authnId == -1) {
			ConnectionUser stimateUser = new ConnectionUser();
			mapUserDetailsToStimateUser(userDetails, stimateUser);
			// The returned user replaces the local object because its id is stored in the record
			// next.
			stimateUser = this.connectionConfig.addUser(configName, stimateUser);
			
			StimateUserAuthnDetailsEntity details = new StimateUserAuthnDetailsEntity();
			details.setEnabled(SafeUtils.toBoolean(userDetails.getAttribute("stimate.enabled"), false));
			details.setConfig(configKey);
			details.setStimateUserId(stimateUser.getId());
			UserEntity user = userRepository.getOne(userDetails.getId());
			details.setUser(user);
			details = detailsRepository.saveAndRefresh(details);
			// The stimate id becomes the new record's id, so it no longer parses to -1 on later
			// calls with these details.
			userDetails.setId("stimate", details.getId().toString());
		} else if (!userDetails.isAttached()) {
			if (userDetails.getId() != null) {
				StimateUserAuthnDetailsEntity details = new StimateUserAuthnDetailsEntity();
				// In this branch the stimate id is read as a connection user id, not a record id.
				// The new link is always enabled, unlike the creation branch, which reads
				// stimate.enabled with a default of false.
				details.setEnabled(true);
				details.setConfig(configKey);
				details.setStimateUserId(authnId);
				details.setUser(userRepository.findOne(userDetails.getId()));
				details = detailsRepository.saveAndRefresh(details);
				userDetails.setId("stimate", details.getId().toString());
			}
			
			// Uses authnId, the connection user id from the details, so this runs even when no
			// local user id is present and no record was saved.
			updateStimateUser(userDetails, configName, authnId);
		} else {
			updateAttachedUser(userDetails, configName);
		}
		
		//marks the user as not broken
		userDetails.setAttribute("stimate.broken", Boolean.toString(false));
	}

	/**
	 * For attached details the stimate id is a record id. The record's enabled flag is refreshed
	 * and saved before the connection user is touched.
	 */
	private void updateAttachedUser(WorkspaceUserDetails userDetails, String configName) {
		if ("true".equals(userDetails.getAttribute("stimate.shared")))
			return; //no changes required for shared users
		
		StimateUserAuthnDetailsEntity details = detailsRepository.findOne(SafeUtils.toInteger(userDetails.getId("stimate")));
		details.setEnabled(SafeUtils.toBoolean(userDetails.getAttribute("stimate.enabled"), false));
		detailsRepository.save(details);
		
		int stimateUserId = details.getStimateUserId();
		// If the linked connection user no longer exists in the configuration, a new one is built
		// from the details, and the record is repointed to its id and saved again.
		if (this.connectionConfig.findUserById(configName, stimateUserId) == null) {
			ConnectionUser stimateUser = new ConnectionUser();
			mapUserDetailsToStimateUser(userDetails, stimateUser);
			stimateUser = this.connectionConfig.addUser(configName, stimateUser);
			details.setStimateUserId(stimateUser.getId());
			detailsRepository.save(details);
		} else {
			updateStimateUser(userDetails, configName, stimateUserId);
		}
	}

	private void updateStimateUser(WorkspaceUserDetails userDetails, String configName, int stimateUserId) {
		if ("true".equals(userDetails.getAttribute("stimate.shared")))
			return; //no changes required for shared users
		
		ConnectionUser stimateUser = this.connectionConfig.findUserById(configName, stimateUserId);
		mapUserDetailsToStimateUser(userDetails, stimateUser);
		
		this.connectionConfig.updateUser(configName, stimateUser);
	}

	/**
	 * Copies the stimate.* attributes onto the connection user. orgTypeCls falls back to null and
	 * rights to 0 when missing or non-numeric, and workplaces is the attribute split on commas.
	 */
	private void mapUserDetailsToStimateUser(WorkspaceUserDetails userDetails, ConnectionUser stimateUser) {
		stimateUser.setEngName(userDetails.getAttribute("stimate.engName"));
		stimateUser.setRussName(userDetails.getAttribute("stimate.russName"));
		stimateUser.setOrgTypeCls(SafeUtils.toInteger(userDetails.getAttribute("stimate.orgTypeCls"), null)); 
		stimateUser.setGroupName(userDetails.getAttribute("stimate.groupName")); 
		stimateUser.setRights(SafeUtils.toInteger(userDetails.getAttribute("stimate.rights"), 0));
		stimateUser.setSerial(userDetails.getAttribute("stimate.serial")); 
		stimateUser.setWorkplaces(Lists.split(userDetails.getAttribute("stimate.workplaces"), ',')); 
	}
}
