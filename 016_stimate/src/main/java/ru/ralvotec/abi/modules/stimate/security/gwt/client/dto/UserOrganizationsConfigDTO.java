/*
 * Carries, for one user and connection configuration, a flag saying whether the user has
 * organizations and the list of organization configs. It is returned by the REST call
 * getUserOrganizationsConfig.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.dto;

import java.util.List;

import ru.ralvotec.abi.gateway.security.model.OrganizationConfig;

public class UserOrganizationsConfigDTO {

	/**
	 * Stored on its own rather than derived from the list, so senders must set both fields
	 * consistently.
	 */
	private boolean userHasOrgs;
	private List<OrganizationConfig> organizationConfigs;

	public boolean isUserHasOrgs() {
		return userHasOrgs;
	}

	public void setUserHasOrgs(boolean userHasOrgs) {
		this.userHasOrgs = userHasOrgs;
	}

	public List<OrganizationConfig> getOrganizationConfigs() {
		return organizationConfigs;
	}

	public void setOrganizationConfigs(List<OrganizationConfig> organizationConfigs) {
		this.organizationConfigs = organizationConfigs;
	}
}
