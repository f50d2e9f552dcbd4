/*
 * Read side of the certificate authentication extension point: it resolves everything registered
 * under CertificateAuthnExtensionPoints.CERTIFICATE_AUTHN_EXTENSIONS into a list of
 * CertificateAuthnExtension.
 */
package ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions;

import java.util.List;

import ru.ralvotec.abi.workspace.extensions.BaseExtensionsGroup;

public class CertificateAuthnExtensions extends BaseExtensionsGroup<CertificateAuthnExtensions> {
    public List<CertificateAuthnExtension> getCertificateAuthnExtensions () {
        return apply(CertificateAuthnExtensionPoints.CERTIFICATE_AUTHN_EXTENSIONS);
    }
}
