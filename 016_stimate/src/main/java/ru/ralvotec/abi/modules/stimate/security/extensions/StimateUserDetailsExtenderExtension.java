/*
 * Adds Stimate attributes and permissions to a WorkspaceUserDetails. When the user is attached,
 * the id under "stimate" is a StimateUserAuthnDetailsEntity id: that row supplies the real Stimate
 * user id, the enabled flag and, if missing, the config. Otherwise the id is the Stimate user id
 * itself. Rights of the current Stimate session become wildcard permissions. Then, unless the user
 * is shared, the connection user's names, group, organization type, rights and workplaces are
 * copied into attributes.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import com.google.common.base.Strings;

import java.util.List;
import java.util.stream.Collectors;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.StimateSessionInfo;
import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;

public class StimateUserDetailsExtenderExtension implements ConsumerExtension<WorkspaceUserDetails> {
	private StimateSecurityService securityService;
	private ConnectionConfigGateway connectionConfig;
	private StimateUserDetailsRepository detailsRepository;
	private SecurityGateway securityGateway;

	public StimateUserDetailsExtenderExtension(StimateSecurityService securityService,
			ConnectionConfigGateway connectionConfig, StimateUserDetailsRepository detailsRepository, SecurityGateway securityGateway) {
		this.securityService = securityService;
		this.connectionConfig = connectionConfig;
		this.detailsRepository = detailsRepository;
		this.securityGateway = securityGateway;
	}

	@Override
	public void consume(WorkspaceUserDetails value) {
		// Runs before the id checks, so a SAML passport turns off interactive account linkage even
		// for users without a Stimate id.
		if (this.isUserHasSsoPassport(value)) {
			value.setUseInteractiveAccountLinkage(false);
		}
		String detailsIdStr = value.getId("stimate");
		if (detailsIdStr == null)
			return;
		// A missing or non-numeric id such as "abc" ends processing, leaving only the linkage flag
		// applied.
		Integer detailsId = SafeUtils.toInteger(detailsIdStr, null);
		if (detailsId == null)
			return;
		Integer stimateUserId = detailsId;

		String configName = value.getAttribute("stimate.configName");

		// findOne's result is used without a null check, so the details row must exist. An
		// existing stimate.configName attribute takes precedence over the row's config.
		if (value.isAttached()) {
			StimateUserAuthnDetailsEntity detailsInDb = detailsRepository.findOne(detailsId);
			stimateUserId = detailsInDb.getStimateUserId();
			value.setAttribute("stimate.enabled", Boolean.toString(detailsInDb.isEnabled()));
			if (configName == null) {
				configName = detailsInDb.getConfig().getName();
				value.setAttribute("stimate.configName", configName);
				value.setAttribute("stimate.configId", detailsInDb.getConfig().getId());
			}
		} else {
			// A detached user is marked as such and always counted as enabled.
			value.setAttribute("stimate.detached", "true");
			value.setAttribute("stimate.enabled", Boolean.toString(true));
		}

		// Each of the three session flags adds its own permission independently, and this step
		// runs for shared users too.
		StimateSessionInfo sessionInfo = securityGateway.getStimateSessionInfo(StimateSessionManager.getStimateSession().getId());
		if (sessionInfo.isConfigRights()) {
			value.getPermissions().add(new WildcardPermission("stimate.CONFIGURATION"));
		}
		if (sessionInfo.isAdminRights()) {
			value.getPermissions().add(new WildcardPermission("stimate.ADMIN"));
		}
		if (sessionInfo.isSuperUserRights()) {
			value.getPermissions().add(new WildcardPermission("stimate.SUPER_USER"));
		}
		
		if ("true".equals(value.getAttribute("stimate.shared")))   // аттрибут stimate.shared принимает значение "true" только для пользователей, которые авторизуются через ПФР
			return;

		// Falls back to the current user context when neither the attribute nor the details row
		// gave a config name.
		if (configName == null) {
			configName = securityService.getUserContext().getConfigName();
		}
		// Without a matching connection user, processing stops after the permission step and the
		// name and rights attributes stay unset.
		ConnectionUser user = connectionConfig.findUserById(configName, stimateUserId);
		if (user == null)
			return;
		value.setAttribute("stimate.id", stimateUserId.toString());
		value.setAttribute("stimate.russName", user.getRussName());
		value.setAttribute("stimate.engName", user.getEngName());

		// The group is the first group entry whose russName equals the user's group name; if none
		// matches, no group attributes are set.
		if (!Strings.isNullOrEmpty(user.getGroupName())) {
			List<ConnectionUser> users = connectionConfig.getUsers(configName);
			ConnectionUser group = users.stream().filter(u -> u.isGroup() && u.getRussName().equals(user.getGroupName())).findFirst().orElse(null);
			if (group != null) {
				value.setAttribute("stimate.groupName", user.getGroupName());
				value.setAttribute("stimate.groupId", Integer.toString(group.getId()));
			}
		}
		value.setAttribute("stimate.serial", user.getSerial());
		// The name comes from the first organization whose id equals orgTypeCls; get() throws if
		// the config has no such organization.
		if (user.getOrgTypeCls() != null) {
			value.setAttribute("stimate.orgTypeCls", SafeUtils.toString(user.getOrgTypeCls()));
			value.setAttribute("stimate.orgTypeClsName", connectionConfig.getOrganizations(configName).stream().filter(o -> o.getId() == user.getOrgTypeCls().intValue()).findFirst().get().getName());
		}
		value.setAttribute("stimate.rights", SafeUtils.toString(user.getRights()));

		List<String> workplaces = user.getWorkplaces();
		if (!Lists.isNullOrEmpty(workplaces)) {
			String workplacesJoined = Lists.join(workplaces, ',');
			value.setAttribute("stimate.workplaces", workplacesJoined);
		}
		// When hasRight(32) is false, stimate.CHANGE_PASSWORD is granted; a user holding that
		// right gets no such permission.
		if (!user.hasRight(32))
			value.getPermissions().add(new WildcardPermission("stimate.CHANGE_PASSWORD"));

		// Names are joined with commas, e.g. ["A", "B"] becomes "A,B". An empty list leaves the
		// attribute unset.
		List<String> userWorkplaces = securityGateway.getUserWorkplaces(configName, user.getRussName()).stream().map(BaseStimateNamedModel::getName).collect(Collectors.toList());
		if (!Lists.isNullOrEmpty(userWorkplaces)) {
			value.setAttribute("stimate.availableWorkplaces", Lists.join(userWorkplaces, ','));
		}
	}

	private boolean isUserHasSsoPassport(WorkspaceUserDetails value) {
		return value.getAttribute("saml.attribute.passport") != null;
	}
}
