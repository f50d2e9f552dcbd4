/*
 * Authenticates users against login records stored in the database, under the "db" provider key.
 * It reads the username and password from the request-details parameters and finds the record with
 * case-insensitive matching. It then checks the password with the injected encoder, or compares it
 * as-is for remember-me logins. On success it returns a UserInfo linked to the application user,
 * carrying the username and the record id as attributes. checkCredentials runs the same lookup and
 * check without building a user.
 */
package ru.ralvotec.abi.modules.security.extensions;

import java.util.Map;

import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import ru.ralvotec.abi.modules.security.dao.DbUserDetailsRepository;
import ru.ralvotec.abi.modules.security.model.DbUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;

public class DbAuthenticationExtension extends AbstractAuthenticationExtension {

	private DbUserDetailsRepository detailsRepo;
	private PasswordEncoder passwordEncoder;

	public DbAuthenticationExtension(DbUserDetailsRepository detailsRepo, PasswordEncoder passwordEncoder) {
		this.detailsRepo = detailsRepo;
		this.passwordEncoder = passwordEncoder;
	}

	@Override
	public String getKey() {
		return DbSecurityConstants.PROVIDER_TYPE;
	}

	@Override
	public UserInfo authenticate(Authentication authentication, WorkspaceWebAuthenticationDetails details, boolean fromRememberMe) {
		String name = details.getParameter("username");
		Object credentials = details.getParameter("password");
		// A missing password parameter becomes an empty string, so matches always receives a
		// non-null raw value.
		String password = credentials != null ? credentials.toString() : "";
		try {
			DbUserAuthnDetailsEntity dbDetails = detailsRepo.findByUsernameIgnoreCase(name);
			// NoOpPasswordEncoder compares plain strings, so on remember-me the supplied value
			// must equal the stored password exactly.
			PasswordEncoder encoder = fromRememberMe ? NoOpPasswordEncoder.getInstance() : passwordEncoder;
			// An unknown username and a wrong password raise the same exception.
			if (dbDetails == null || !encoder.matches(password, dbDetails.getPassword()))
				throw new AuthenticationCredentialsNotFoundException("Ошибка аутентификации");
			UserInfo userInfo = new UserInfo();
			userInfo.setAttribute(DbSecurityConstants.ATTR_USERNAME, name);
			// The record id is stored as text, so record 7 gives "7".
			userInfo.setAttribute(DbSecurityConstants.ATTR_ID, Integer.toString(dbDetails.getId()));
			// The UserInfo id is the linked application user's id, not the login record's id.
			userInfo.setId(dbDetails.getUser().getId());
			userInfo.setAttached(true);
			return userInfo;
		} catch (AuthenticationException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new AuthenticationServiceException("Ошибка аутентификации: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean checkCredentials(Map<String, String> credentials) {
		// Unlike authenticate, this always uses the injected encoder and has no remember-me path.
		String name = credentials.get("username");
		String password = credentials.get("password");
		DbUserAuthnDetailsEntity dbDetails = detailsRepo.findByUsernameIgnoreCase(name);
		return (dbDetails != null && passwordEncoder.matches(password, dbDetails.getPassword()));
	}
	
	
}
