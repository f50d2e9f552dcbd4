package ru.ralvotec.abi.modules.security.services;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.authentication.RememberMeServices;

/** Remember-me service that also maintains its cookies and removes unused tokens */
public interface WorkspaceRememberMeService extends RememberMeServices {

	/**
	 * Purges remember-me tokens that have gone unused.
	 */
	void removeUnusedTokens();

	/** Updates the remember-me cookies.
	 *
	 * @param request
	 * @param response */
	void updateCookies(HttpServletRequest request, HttpServletResponse response);

	/**
	 * Clears the remember-me cookie on the response.
	 */
	void cancelCookie(HttpServletRequest request, HttpServletResponse response);

}
