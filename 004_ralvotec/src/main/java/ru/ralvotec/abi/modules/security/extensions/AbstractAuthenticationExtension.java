/*
 * Base class that gives authentication extensions an empty postProcessAuthentication, so
 * subclasses don't have to implement that hook.
 */
package ru.ralvotec.abi.modules.security.extensions;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public abstract class AbstractAuthenticationExtension implements AuthenticationExtension {

	@Override
	public void postProcessAuthentication(AbstractAuthenticationToken authenticated) {
		
	}

}
