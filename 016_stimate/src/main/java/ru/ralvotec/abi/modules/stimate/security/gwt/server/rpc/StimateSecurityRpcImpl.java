/*
 * Serves the client's password RPC calls on the server and hands the actual change to
 * SecurityGateway. The class-level PreAuthorize requires an authenticated caller for every method
 * unless a method overrides it. changePassword also honours a configuration switch that can forbid
 * users from changing passwords. renewPassword is open to any caller and skips that switch.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.server.rpc;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.modules.security.authz.AccessDeniedException;
import ru.ralvotec.abi.modules.stimate.security.StimateSecurityConfigurationProperties;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRpc;

@Service
@PreAuthorize("isAuthenticated()")
public class StimateSecurityRpcImpl implements StimateSecurityRpc {
	private final SecurityGateway securityGateway;
	private final StimateSecurityConfigurationProperties properties;

	public StimateSecurityRpcImpl(SecurityGateway securityGateway, StimateSecurityConfigurationProperties properties) {
		this.securityGateway = securityGateway;
		this.properties = properties;
	}

	@Override
	public void changePassword(String oldPassword, String newPassword) {
		// When the property disables password changes, the call fails with AccessDeniedException
		// before the gateway is reached.
		if (properties.isUserPasswordChangeDisabled())
			throw new AccessDeniedException("Access denied");

		securityGateway.changePassword(oldPassword, newPassword);
	}

	@Override
	@PreAuthorize(value = "permitAll")
	public void renewPassword(String oldPassword, String newPassword) {
		securityGateway.changePassword(oldPassword, newPassword);
	}
}
