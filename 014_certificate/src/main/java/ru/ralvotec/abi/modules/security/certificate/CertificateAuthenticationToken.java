/*
 * Carries a certificate login credential through Spring Security as an unauthenticated token with
 * no authorities and a null principal; the credential is set once in the constructor and must not
 * be null.
 */
package ru.ralvotec.abi.modules.security.certificate;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.util.Assert;

/**
 * Аутентификационный токен для входа по ЭП.
 */
public class CertificateAuthenticationToken extends AbstractAuthenticationToken {
	private Object credentials;
	private static final long serialVersionUID = 1L;
	public CertificateAuthenticationToken(Object credentials) {
		super(null);
		Assert.notNull(credentials, "CertificateAuthenticationToken requires the credentials parameter to be set");
		this.credentials = credentials;
		setAuthenticated(false);
	}
	@Override
	public Object getCredentials() {
		return this.credentials;
	}

	@Override
	public Object getPrincipal() {
		// No principal is known at this stage; CertificateAuthenticationExtension finds the user
		// from the credential alone.
		return null;
	}

}
