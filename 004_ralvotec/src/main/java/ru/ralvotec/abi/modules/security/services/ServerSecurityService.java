package ru.ralvotec.abi.modules.security.services;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;

import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.security.shared.SecurityService;

/**
 * Server-side security operations on the current thread's Spring authentication.
 */
public interface ServerSecurityService extends SecurityService {

	/** Returns Spring's Authentication object for current thread.
	 *
	 * @param <T> the object of type T is returned.
	 * @return Authentication object for current thread. */
	<T extends Authentication> T getAuthentication();

	/**
	 * Web details of the current authentication.
	 */
	WorkspaceWebAuthenticationDetails getAuthnDetails();

	@Override
	boolean isSuperUser();

	<T, R> R doAsSuperUser(Function<T, R> function, T args);

	/**
	 * Each doAsSuperUser variant runs the given code with superuser rights and returns its result
	 * where it has one.
	 */
	void doAsSuperUser(Runnable runnable);

	<T> T doAsSuperUser(Supplier<T> supplier);

	void logout(HttpServletRequest request, HttpServletResponse response);

	/**
	 * True when the credentials map matches the given login.
	 */
	boolean checkCredentials(String login, Map<String, String> credentials);
}
