/*
 * Registers the certificate login extensions with the security module's extension points. The
 * authenticator matches a stamp to stored certificate records. The creator builds a record from
 * user info. The extender copies a stored record into user details, and the updater writes those
 * details back. The repositories are injected lazily and handed to the extension constructors when
 * contributeExtensions runs. The authenticator, extender and updater share the same repository
 * fields.
 */
package ru.ralvotec.abi.modules.security.certificate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

import ru.ralvotec.abi.modules.security.SecurityServerModule;
import ru.ralvotec.abi.modules.security.certificate.dao.CertificateUserAuthnDetailsRepository;
import ru.ralvotec.abi.modules.security.certificate.extensions.CertificateAuthenticationExtension;
import ru.ralvotec.abi.modules.security.certificate.extensions.CertificateUserAuthnDetailsCreatorExtension;
import ru.ralvotec.abi.modules.security.certificate.extensions.CertificateUserDetailsExtenderExtension;
import ru.ralvotec.abi.modules.security.certificate.extensions.CertificateUserDetailsUpdaterExtension;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.DependsOn;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

/**
 * The extension points group used below belongs to SecurityServerModule, so that module must be
 * set up first.
 */
@Module
@DependsOn(SecurityServerModule.class)
public class CertificateServerModule extends BasePlatformModule implements HasExtensions {
	/**
	 * Same string as CertificateSecurityConstants.MODULE_ID.
	 */
	public static final String ID = "security.certificate";

	@Autowired
	@Lazy
	private CertificateUserAuthnDetailsRepository certificateUserRepository;

	@Autowired
	@Lazy
	private UserRepository userRepository;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public void contributeExtensions(ExtensionsManager extensions) {
		// Each register call returns the group, so all four extensions go into the same
		// SecurityServerExtensionPoints group in one chain.
		extensions
				.pointsGroup(SecurityServerExtensionPoints.class)				
				.registerAuthenticator(new CertificateAuthenticationExtension(certificateUserRepository))
				.registerAuthDetailsCreator(new CertificateUserAuthnDetailsCreatorExtension())
				.registerUserDetailsExtender(new CertificateUserDetailsExtenderExtension(certificateUserRepository))
				.registerUserDetailsUpdater(new CertificateUserDetailsUpdaterExtension(certificateUserRepository,userRepository));
	}

}
