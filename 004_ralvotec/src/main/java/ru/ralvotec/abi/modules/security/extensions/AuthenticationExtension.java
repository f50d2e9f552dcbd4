/*
 * Contract for a pluggable login provider that is registered by key. It turns a request into an
 * authenticated UserInfo, checks a map of credentials without logging anyone in, and may adjust
 * the authentication token afterwards.
 */
package ru.ralvotec.abi.modules.security.extensions;

import java.util.Map;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.workspace.extensions.RegistryExtension;

public interface AuthenticationExtension extends RegistryExtension {

	/**
	 * Returns the authenticated user or throws an AuthenticationException subtype; rememberMe
	 * tells the implementation that the request replays a remembered login.
	 */
	UserInfo authenticate(Authentication authentication, WorkspaceWebAuthenticationDetails workspaceWebAuthenticationDetails, boolean rememberMe) throws AuthenticationCredentialsNotFoundException, AuthenticationServiceException, AuthenticationException;

	/**
	 * Returns true only when the credentials in the map are valid for this provider.
	 */
	boolean checkCredentials(Map<String,String> params);

	void postProcessAuthentication(AbstractAuthenticationToken authenticated);

}
