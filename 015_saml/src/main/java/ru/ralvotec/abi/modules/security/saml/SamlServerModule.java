/*
 * Adds SAML login to the security module, which it declares as a dependency. It builds five
 * extensions from injected beans and registers each at its own extension point. The authenticator,
 * the user-details extender and the updater share one repository. The stored link between an IdP
 * identity and a workspace user is therefore read and written through the same repository.
 */
package ru.ralvotec.abi.modules.security.saml;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;

import ru.ralvotec.abi.modules.security.SecurityServerModule;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.modules.security.saml.config.WorkspaceSecuritySamlProperties;
import ru.ralvotec.abi.modules.security.saml.dao.SamlAuthDetailsRepository;
import ru.ralvotec.abi.modules.security.saml.extensions.SamlAuthenticationExtension;
import ru.ralvotec.abi.modules.security.saml.extensions.SamlLoginPageExtender;
import ru.ralvotec.abi.modules.security.saml.extensions.SamlUserAuthDetailsCreatorExtension;
import ru.ralvotec.abi.modules.security.saml.extensions.SamlUserDetailsExtenderExtension;
import ru.ralvotec.abi.modules.security.saml.extensions.SamlUserDetailsUpdaterExtension;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.DependsOn;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

@Module
@DependsOn(SecurityServerModule.class)
public class SamlServerModule extends BasePlatformModule implements HasExtensions {
	
	public static final String ID = SamlSecurityConstants.MODULE_ID;
	
	@Autowired
	@Lazy
	private SamlAuthDetailsRepository detailsRepo;
	
	@Autowired
	private WebSSOProfileConsumer consumer;
	
	/**
	 * Spring injects a proxy here that resolves to the current request, so the login page extender
	 * can read each render's parameters through one long-lived field.
	 */
	@Autowired
	private HttpServletRequest request;
	
	@Autowired
	private WorkspaceSecuritySamlProperties samlProperties;
	
	@Autowired
	private MetadataManager metadataManager;
	
	@Autowired
	@Lazy
	private UserRepository userRepo;
	
	
	@Override
	public String getId() { return ID; }
	
	@Override
	public void contributeExtensions(ExtensionsManager extensions) {
		// Extensions get their collaborators when extensions are contributed, so the injected
		// fields must already be set; the register calls are chained on the points group.
		extensions.pointsGroup(SecurityServerExtensionPoints.class)
			.registerAuthenticator(new SamlAuthenticationExtension(detailsRepo, consumer))
			.registerAuthDetailsCreator(new SamlUserAuthDetailsCreatorExtension())
			.registerLoginPageModelExtender(new SamlLoginPageExtender(request, samlProperties, metadataManager))
			.registerUserDetailsExtender(new SamlUserDetailsExtenderExtension(detailsRepo))
			.registerUserDetailsUpdater(new SamlUserDetailsUpdaterExtension(detailsRepo, userRepo));
	}

}
