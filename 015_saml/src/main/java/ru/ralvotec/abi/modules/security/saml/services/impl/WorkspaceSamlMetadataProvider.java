/*
 * Extends Spring SAML's metadata delegate with one extra setting, the IdP logout service URL, so
 * that URL stays with the provider that supplies the IdP metadata. SamlRestImpl reads it when it
 * lists IdPs.
 */
package ru.ralvotec.abi.modules.security.saml.services.impl;

import java.util.Map;

import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;

public class WorkspaceSamlMetadataProvider extends ExtendedMetadataDelegate {
    /**
     * Null until it is set, and entries built from this provider then report no logout URL.
     */
    private String logoutServiceUrl;

    /**
     * All four constructors only pass their arguments to the matching superclass constructor; none
     * of them sets the logout URL.
     */
    public WorkspaceSamlMetadataProvider(MetadataProvider delegate, ExtendedMetadata defaultMetadata, Map<String, ExtendedMetadata> extendedMetadataMap) {
        super(delegate, defaultMetadata, extendedMetadataMap);
    }

    public WorkspaceSamlMetadataProvider(MetadataProvider delegate, ExtendedMetadata defaultMetadata) {
        super(delegate, defaultMetadata);
    }

    public WorkspaceSamlMetadataProvider(MetadataProvider delegate, Map<String, ExtendedMetadata> extendedMetadataMap) {
        super(delegate, extendedMetadataMap);
    }

    public WorkspaceSamlMetadataProvider(MetadataProvider delegate) {
        super(delegate);
    }

    public String getLogoutServiceUrl() {
        return logoutServiceUrl;
    }

    public void setLogoutServiceUrl(String logoutServiceUrl) {
        this.logoutServiceUrl = logoutServiceUrl;
    }
}
