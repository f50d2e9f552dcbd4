/*
 * Authenticates a login by certificate stamp. The token's credential is taken as the stamp, every
 * record with that stamp is loaded, and records that are disabled or outside their validity window
 * are dropped. One record is then chosen: the only match, or the one whose user id equals the
 * optional user request parameter. The result is a UserInfo holding only that user's id, marked
 * attached. Authentication exceptions pass through unchanged; any other failure, such as a
 * different token class or a non-numeric user parameter, becomes AuthenticationServiceException.
 */
package ru.ralvotec.abi.modules.security.certificate.extensions;

import com.google.common.base.Strings;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

import ru.ralvotec.abi.modules.security.certificate.CertificateAuthenticationToken;
import ru.ralvotec.abi.modules.security.certificate.CertificateSecurityConstants;
import ru.ralvotec.abi.modules.security.certificate.dao.CertificateUserAuthnDetailsRepository;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.extensions.AbstractAuthenticationExtension;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;

public class CertificateAuthenticationExtension extends AbstractAuthenticationExtension {

	private final static Logger log = LoggerFactory.getLogger(CertificateAuthenticationExtension.class);

	private CertificateUserAuthnDetailsRepository detailsRepo;

	public CertificateAuthenticationExtension(CertificateUserAuthnDetailsRepository detailsRepo) {
		this.detailsRepo = detailsRepo;
	}

	@Override
	public String getKey() {
		return CertificateSecurityConstants.PROVIDER_TYPE;
	}

	@Override
	public UserInfo authenticate(Authentication authentication, WorkspaceWebAuthenticationDetails details,
			boolean fromRememberMe) {
		log.debug("Authenticating user by certificate");
		try {
			// A token of another class throws ClassCastException here, which the generic catch
			// wraps.
			CertificateAuthenticationToken authnToken = (CertificateAuthenticationToken) authentication;
			String credentials = (String) authnToken.getCredentials();
			String userId = details.getParameter(CertificateSecurityConstants.CERTIFICATE_LOGIN_PAGE_PARAM_USER);
			// One stamp can belong to several users, so a list comes back and is narrowed below.
			List<CertificateUserAuthnDetailsEntity> users = detailsRepo.findByCertificateStamp(credentials);
			if (users != null) {
				Date now = new Date();
				users = users.stream().filter(u -> isUsable(u, now)).collect(Collectors.toList());
			}
			if (users == null || users.isEmpty()) {
				throw new BadCredentialsException("Пользователь с указанным ключем ЭП не найден.");
			} else {
				// With two or more usable records and no user parameter, login fails; with exactly
				// one, the parameter is optional.
				if (users.size() > 1 && Strings.isNullOrEmpty(userId)) {
					throw new BadCredentialsException("Найдено больше одного пользователя с указанным ключем ЭП.");
				}
				CertificateUserAuthnDetailsEntity user;
				if (Strings.isNullOrEmpty(userId)) {
					user = users.get(0);
				} else {
					// A parameter like "abc" makes Integer.valueOf throw, which surfaces as
					// AuthenticationServiceException. The parameter also checks a single match: if
					// the one usable record belongs to user 7 and suser is 8, login fails.
					user = users.stream().filter(u -> u.getUser().getId().equals(Integer.valueOf(userId))).findFirst()
							.orElse(null);
					if (user == null) {
						throw new BadCredentialsException("Пользователь с указанным ключем ЭП и идентификатором не найден.");
					}
				}
				UserInfo userInfo = new UserInfo();
				userInfo.setId(user.getUser().getId());
				// Attached marks the returned info as tied to an existing user id.
				userInfo.setAttached(true);
				return userInfo;
			}
		} catch (AuthenticationException ex) {
			// Rethrown as is, so BadCredentialsException is not wrapped by the generic catch
			// below.
			throw ex;
		} catch (Exception ex) {
			throw new AuthenticationServiceException("Ошибка аутентификации: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean checkCredentials(Map<String, String> credentials) {
		// A credential map is never accepted; this authenticator works only through authenticate.
		return false;
	}

	/**
	 * Both bounds are inclusive, so a record is usable at the exact instant of notBefore or
	 * notAfter. A null bound leaves that side open, and a record with neither date is limited only
	 * by its enabled flag.
	 */
	private static boolean isUsable(CertificateUserAuthnDetailsEntity details, Date now) {
		return details.isEnabled()
				&& (details.getNotBefore() == null || !now.before(details.getNotBefore()))
				&& (details.getNotAfter() == null || !now.after(details.getNotAfter()));
	}

}
