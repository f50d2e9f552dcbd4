/*
 * Static helpers that read the current Spring Security Authentication from SecurityContextHolder
 * and build the module's SecurityContext from it. getSecurityContext expects an authentication to
 * be present; if there is none, it throws NullPointerException at getDetails.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import com.google.common.base.Strings;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import ru.ralvotec.abi.modules.security.context.SecurityContext;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;

public class SecurityContextHelper {

	@SuppressWarnings("unchecked")
	public static <T extends Authentication> T getAuthentication() {
		// The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
		// assignment, not here.
		return (T)SecurityContextHolder.getContext().getAuthentication();
	}
	
	public static SecurityContext getSecurityContext() {
		Authentication authentication = getAuthentication();
		Object authnDetails = authentication.getDetails();
		if(authnDetails instanceof WorkspaceWebAuthenticationDetails) {
			WorkspaceWebAuthenticationDetails details = (WorkspaceWebAuthenticationDetails)authnDetails;
			WorkspaceUserDetails userDetails = details.getUserDetails();
			String username = authentication.getName();
			// When the authentication has no name, the user-details name is used instead.
			if(Strings.isNullOrEmpty(username) && userDetails != null) {
				username = userDetails.getName();
			}
			// Without user details the id is -1, the same value the else branch uses.
			return new SecurityContext(userDetails != null ? userDetails.getId() : Integer.valueOf(-1), username, userDetails);
		} else {
			// Any other details type yields id -1 and no user details.
			return new SecurityContext(-1, authentication.getName(), null);
		}
	}
}
