/*
 * Declares one supplier-based extension point keyed by CERTIFICATE_AUTHN_EXTENSIONS inside
 * registerExtensionPoints. registerCertificateAuthnExtension is the typed way to add suppliers of
 * CertificateAuthnExtension under that key.
 */
package ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions;

import ru.ralvotec.abi.workspace.extensions.BaseExtensionPointsGroup;
import ru.ralvotec.abi.workspace.extensions.SupplierExtension;
import ru.ralvotec.abi.workspace.extensions.SupplierExtensionPoint;

public class CertificateAuthnExtensionPoints  extends BaseExtensionPointsGroup<CertificateAuthnExtensionPoints> {
    /**
     * CertificateAuthnExtensions reads from this same key, so the two classes must keep it
     * identical.
     */
    public static final String CERTIFICATE_AUTHN_EXTENSIONS = "workspace.CERTIFICATE_AUTHN_EXTENSIONS";

    @Override
    protected void registerExtensionPoints() {
        registerExtensionPoint(new SupplierExtensionPoint<>(CERTIFICATE_AUTHN_EXTENSIONS));
    }

    public CertificateAuthnExtensionPoints registerCertificateAuthnExtension(SupplierExtension<CertificateAuthnExtension> extension) {
        return registerExtension(CERTIFICATE_AUTHN_EXTENSIONS, extension);
    }
}
