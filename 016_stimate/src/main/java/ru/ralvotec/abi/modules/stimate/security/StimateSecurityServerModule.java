/*
 * Plugs the stimate user, group and authentication logic into the security module's extension
 * points, and closes the stimate session when a login fails. Spring injects every collaborator
 * through the constructor. contributeExtensions then hands these shared gateways, repositories and
 * properties to the extension objects it creates, so all of them work on the same instances.
 * Besides the named extension classes, it registers its own extendUserIdentity method as the
 * identity extender. The failure listener works separately from the extensions and reacts to
 * Spring's authentication failure events.
 */
package ru.ralvotec.abi.modules.stimate.security;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.AuthenticationFailureCredentialsExpiredEvent;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.web.pfr.PfrLoginPassportManager;
import ru.ralvotec.abi.modules.security.SecurityServerModule;
import ru.ralvotec.abi.modules.security.dao.RoleRepository;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateSharedUserRepository;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimateAuthenticatorExtension;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimateAuthnDetailsExtender;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimateGroupsListExtension;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimatePermissionsContributorExtension;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimatePfrAuthenticatorExtension;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimateSpringUserDetailsProviderExtension;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimateUserDetailsExtenderExtension;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimateUserDetailsProviderExtension;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimateUserDetailsUpdaterExtension;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimateUserRelatedAccountsFinder;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimateUserSelfAccountCreator;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimateUsersListExtension;
import ru.ralvotec.abi.modules.stimate.security.extensions.StimateUsersRemoverExtension;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.abi.modules.stimate.security.services.pfr.StimatePfrTokenService;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.DependsOn;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

@Module
@DependsOn(SecurityServerModule.class)
public class StimateSecurityServerModule extends BasePlatformModule implements HasExtensions {

	private static final Logger log = LoggerFactory.getLogger(StimateSecurityServerModule.class);

	private final ServerSecurityService securityService;

	private final ConnectionConfigGateway connectionConfigGateway;

	private final StimateUserDetailsRepository userDetailsRepository;

	private final UserRepository userRepository;

	private final SecurityGateway securityGateway;

	private final StimateSecurityService stimateSecurityService;
	private final RoleRepository roleRepo;

	private final StimateSharedUserRepository sharedUserRepository;

	private final StimateSecurityConfigurationProperties properties;

	private final PfrLoginPassportManager pfrPassportManager;

	private final StimatePfrTokenService pfrTokenService;

	/**
	 * Constructor injection keeps every collaborator final. None of them is used until
	 * contributeExtensions or the failure listener runs.
	 */
	@Autowired
	public StimateSecurityServerModule(ServerSecurityService securityService,
			ConnectionConfigGateway connectionConfigGateway, StimateUserDetailsRepository userDetailsRepository,
			UserRepository userRepository, SecurityGateway securityGateway,
			StimateSecurityService stimateSecurityService, RoleRepository roleRepo,
			StimateSecurityConfigurationProperties properties, StimateSharedUserRepository sharedUserRepository,
			PfrLoginPassportManager pfrPassportManager, StimatePfrTokenService pfrTokenService) {
		this.securityService = securityService;
		this.connectionConfigGateway = connectionConfigGateway;
		this.userDetailsRepository = userDetailsRepository;
		this.userRepository = userRepository;
		this.securityGateway = securityGateway;
		this.stimateSecurityService = stimateSecurityService;
		this.roleRepo = roleRepo;
		this.properties = properties;
		this.sharedUserRepository = sharedUserRepository;
		this.pfrPassportManager = pfrPassportManager;
		this.pfrTokenService = pfrTokenService;
	}

	@Override
	public String getId() {
		// The module identifier has the same text as
		// StimateSecurityConfigurationProperties.PREFIX.
		return "stimate.security";
	}

	@Override
	public void contributeExtensions(ExtensionsManager extensions) {
		// Each register call returns the points group, which lets the registrations chain.
		// registerAuthenticator is called twice, adding StimateAuthenticatorExtension first and
		// then StimatePfrAuthenticatorExtension. The identity extender is a lambda that delegates
		// to extendUserIdentity, so it uses this module's instance rather than a separate
		// extension class.
		extensions.pointsGroup(SecurityServerExtensionPoints.class)
				.registerUsersListTransformer(
						new StimateUsersListExtension(stimateSecurityService, connectionConfigGateway,
								userDetailsRepository))
				.registerUserDetailsProvider(
						new StimateUserDetailsProviderExtension(stimateSecurityService, connectionConfigGateway))
				.registerUserDetailsUpdater(new StimateUserDetailsUpdaterExtension(stimateSecurityService,
						connectionConfigGateway, userDetailsRepository, userRepository))
				.registerUserDetailsExtender(new StimateUserDetailsExtenderExtension(stimateSecurityService,
						connectionConfigGateway, userDetailsRepository, securityGateway))
				.registerUserRemover(
						new StimateUsersRemoverExtension(stimateSecurityService, connectionConfigGateway,
								userDetailsRepository))
				.registerAuthenticator(new StimateAuthenticatorExtension(securityGateway, connectionConfigGateway,
						userDetailsRepository, userRepository, sharedUserRepository, properties))
				.registerAuthenticator(new StimatePfrAuthenticatorExtension(connectionConfigGateway,
						sharedUserRepository, securityGateway, pfrPassportManager, properties, userDetailsRepository,
						pfrTokenService))
				.registerGroupListTransformer(
						new StimateGroupsListExtension(connectionConfigGateway, stimateSecurityService))
				.registerAuthnDetailsExtender(new StimateAuthnDetailsExtender(userDetailsRepository,
						connectionConfigGateway, stimateSecurityService, properties, userRepository, roleRepo))
				.registerGlobalPermissionsContributor(new StimatePermissionsContributorExtension())
				.registerSpringUserDetailsProvider(
						new StimateSpringUserDetailsProviderExtension(userDetailsRepository, connectionConfigGateway))
				.registerUserIdentityExtender(
						(details, attributes) -> extendUserIdentity(details,
								attributes))
				.registerUserAccountCreator(new StimateUserSelfAccountCreator(connectionConfigGateway))
				.registerUserRelatedAccountsFinder(
						new StimateUserRelatedAccountsFinder(connectionConfigGateway, userDetailsRepository));
	}

	/**
	 * Receives every authentication failure event Spring publishes, and ends the stimate session
	 * for all of them except expired credentials.
	 */
	@EventListener
	void handleAuthenticationFailureEvent(AbstractAuthenticationFailureEvent e) {
		// Only expired-credential failures return early, which leaves the session open in that one
		// case.
		if (e instanceof AuthenticationFailureCredentialsExpiredEvent)
			return;
		log.debug("Authentication failed. Closing stimate's session...");
		try {
			// Inside an HTTP request the servlet request and response are bound to the thread, so
			// the full security-service logout can use them. Outside a request,
			// getRequestAttributes returns null and the instanceof check fails, which leads to the
			// else branch.
			if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes) {
				ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder
						.getRequestAttributes();
				securityService.logout(attributes.getRequest(), attributes.getResponse());
			} else {
				// Without a request or response at hand, only the gateway-level logout is
				// possible.
				securityGateway.logout();
			}

		} catch (Exception ex) {
			// Logout errors are logged at warn level and not rethrown, so they do not reach the
			// code that published the failure event.
			log.warn("Ошибка при закрытии сессии сметы", ex);
		}
	}

	/**
	 * Copies the stimate.configName and stimate.workplace request parameters into the identity
	 * attributes; an absent one is not written.
	 */
	private void extendUserIdentity(WorkspaceWebAuthenticationDetails details, Map<String, String> attributes) {
		// Each parameter is fetched twice, once for the null check and once for the value. For
		// example, details carrying stimate.configName=main and no stimate.workplace leave
		// attributes holding only stimate.configName=main. An existing entry under either key is
		// overwritten only when that parameter is present.
		if (details.getParameter("stimate.configName") != null)
			attributes.put("stimate.configName",
					details.getParameter("stimate.configName"));
		// the workplace the remember-me login enters again (StimateSpringUserDetailsProviderExtension)
		if (details.getParameter("stimate.workplace") != null)
			attributes.put("stimate.workplace",
					details.getParameter("stimate.workplace"));
	}

}
