package ru.ralvotec.abi.modules.stimate.security.sso;

import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;

/**
 * Consumer of the SAML Web SSO responses of the SSO identity provider whose metadata
 * {@link KristaSsoSamlMetadataProvider} serves. Processes responses as the standard Web SSO profile
 * does; the response skew is set by the SAML module's configurer.
 */
public class KristaWebSSOProfileConsumerImpl extends WebSSOProfileConsumerImpl {
}
