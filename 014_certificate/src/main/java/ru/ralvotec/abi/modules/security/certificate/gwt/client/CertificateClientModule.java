/*
 * Errai entry point module with id "security.certificate" that connects certificate users to the
 * security UI and publishes its own extension point group. contributeExtensions registers two
 * things with the security extension points: a user-details editor provider and a constructor
 * reference for CertificateSecurityClientExtension. contributeExtensionPoints registers
 * CertificateAuthnExtensionPoints together with CertificateAuthnExtensions, so other modules can
 * contribute CertificateAuthnExtension implementations and read them back.
 */
package ru.ralvotec.abi.modules.security.certificate.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions.CertificateAuthnExtensionPoints;
import ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions.CertificateAuthnExtensions;
import ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions.CertificateSecurityClientExtension;
import ru.ralvotec.abi.modules.security.certificate.gwt.client.views.CertificateUserDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtensionPoints;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserDetailsEditor;
import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;

@EntryPoint
public class CertificateClientModule extends BaseModule implements HasExtensions, HasExtensionPoints {
    public static final String ID = "security.certificate";

    /**
     * Created on the first request by getUserDetailsEditor and then reused, so every certificate
     * user handled by the provider gets the same editor instance.
     */
    private CertificateUserDetailsEditor userDetailsEditor;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void contributeExtensions(ExtensionsManager extensions) {
        // Both registrations are chained on the value that registerUserDetailsEditorProvider
        // returns.
        SecurityClientExtensionPoints ep = extensions.pointsGroup(SecurityClientExtensionPoints.class);
        // The provider returns null for any user not of type "certificate", so other editor
        // providers can handle that user.
        ep.registerUserDetailsEditorProvider(details -> {
            return details.hasType("certificate") ? getUserDetailsEditor() : null;
        }).registerSecurityExtension(CertificateSecurityClientExtension::new);
    }

    @Override
    public void contributeExtensionPoints(ExtensionPointsManager extensionPointsManager) {
        // The points group declares the extension point and the extensions group reads it, so they
        // are registered together as one pair.
        extensionPointsManager.registerExtesionPointsGroup(
                new CertificateAuthnExtensionPoints(),
                new CertificateAuthnExtensions()
        );
    }

    private UserDetailsEditor getUserDetailsEditor() {
        // The assignment inside the conditional stores the new editor and yields it in one
        // expression. Later calls return the stored instance.
        return userDetailsEditor == null ? userDetailsEditor = new CertificateUserDetailsEditor() : userDetailsEditor;
    }
}
