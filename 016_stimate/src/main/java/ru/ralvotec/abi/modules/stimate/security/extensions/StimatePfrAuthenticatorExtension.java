/*
 * Authenticates a workspace login from a PFR SSO passport stored for the web session, not from
 * submitted credentials. authenticate reads the passport and refreshes it through
 * StimatePfrTokenService when it has expired. It then logs in to Stimate through SecurityGateway
 * with the configured default workplace, the client address and the User-Agent, and builds a
 * UserInfo from the result. The Stimate user name is mapped to a StimateSharedUserEntity, which is
 * created on first login. Every failure leaves as a Spring Security AuthenticationException
 * subtype.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParams;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.PfrAuthenticationResult;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.gateway.web.pfr.PfrLoginPassportManager;
import ru.ralvotec.abi.modules.security.extensions.AbstractAuthenticationExtension;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.stimate.security.StimateSecurityConfigurationProperties;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateSharedUserRepository;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateSharedUserEntity;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.stimate.security.services.pfr.StimatePfrTokenService;
import ru.ralvotec.abi.modules.stimate.security.services.pfr.dto.PfrToken;
import ru.ralvotec.common.shared.util.SafeUtils;

public class StimatePfrAuthenticatorExtension extends AbstractAuthenticationExtension {
	
    private static final Logger LOG = LoggerFactory.getLogger(StimatePfrAuthenticatorExtension.class);
    
    private static final String AUTHENTICATOR_KEY = "pfr";
    
    /**
     * Both fragments are lowercase because they are compared with the lowercased Stimate error
     * message to detect an unregistered user name.
     */
    private static final String MSG_WRONG_USERNAME_SUFFIX = " в системе не зарегистрирован";
    private static final String MSG_WRONG_USERNAME_PREFIX = "пользователь ";
    private static final String MSG_AUTH_ERROR = "Ошибка аутентификации: ";

    private final ConnectionConfigGateway connectionGateway;
    private final StimateSharedUserRepository sharedUserRepository;
    private final SecurityGateway securityGateway;
    private final PfrLoginPassportManager pfrLoginPassportManager;
    private final StimateSecurityConfigurationProperties properties;
    private final StimateUserDetailsRepository userDetailsRepository;
	private final StimatePfrTokenService pfrTokenService;
	
	public StimatePfrAuthenticatorExtension(
			ConnectionConfigGateway connectionGateway, 
			StimateSharedUserRepository sharedUserRepository, 
			SecurityGateway securityGateway, 
			PfrLoginPassportManager pfrLoginPassportManager,
			StimateSecurityConfigurationProperties properties, 
			StimateUserDetailsRepository userDetailsRepository,
			StimatePfrTokenService pfrTokenService) {
		this.connectionGateway = connectionGateway;
		this.sharedUserRepository = sharedUserRepository;
		this.securityGateway = securityGateway;
		this.pfrLoginPassportManager = pfrLoginPassportManager;
		this.properties = properties;
		this.userDetailsRepository = userDetailsRepository;
		this.pfrTokenService = pfrTokenService;
	}

	/**
	 * Neither authentication nor fromRememberMe is read; the session id and request data in
	 * details are all that identify the login. A result that is not authenticated becomes
	 * BadCredentialsException with the gateway's error message.
	 */
	@Override
	public UserInfo authenticate(Authentication authentication, WorkspaceWebAuthenticationDetails details, boolean fromRememberMe) 
			throws AuthenticationCredentialsNotFoundException, AuthenticationServiceException, AuthenticationException {
		try  {
			final String ssoPassport = getPfrSsoPassport(details);
			LOG.debug("Try login by PFR passport...");
			PfrAuthenticationResult pfrAuthenticationResult = securityGateway.loginByPfrSsoPassport(
					ssoPassport, 
					properties.getPfrDefaultWorkplace(), 
					details.getRemoteAddress(), 
					details.getHeader("User-Agent"));
			if (!pfrAuthenticationResult.isAuthenticated()) {
				throw new BadCredentialsException(pfrAuthenticationResult.getErrorMessage());
			} else {
				UserInfo userInfo = getUserInfo(pfrAuthenticationResult);
				LOG.debug("Successful create UserInfo: {}", userInfo);
				return userInfo;
			}
		} catch (AuthenticationException ae) {
			throw ae;
		} catch (StimateResponseErrorException se) {
			// Lowercased so the prefix and suffix checks ignore case, and a message of the form
			// prefix + name + suffix gives BadCredentialsException.
			String msg = SafeUtils.safeGet(se.getOriginalMessage(), "").toLowerCase();
			// NeedNewPW equal to "1" is checked before the message and is reported as expired
			// credentials.
			if ("1".equals(se.getErrorAttributes().get("NeedNewPW"))) {
				throw new CredentialsExpiredException(se.getOriginalMessage(), se);
			} else if (msg.startsWith(MSG_WRONG_USERNAME_PREFIX) && msg.endsWith(MSG_WRONG_USERNAME_SUFFIX)) {
				throw new BadCredentialsException(se.getMessage());
			}
			// Any other Stimate error, like any non-authentication exception below, becomes
			// AuthenticationServiceException with a fixed prefix and the cause attached.
			throw new AuthenticationServiceException(MSG_AUTH_ERROR + se.getMessage(), se);
		} catch (Exception ex) {
			throw new AuthenticationServiceException(MSG_AUTH_ERROR + ex.getMessage(), ex);
		}
	}

	/**
	 * This authenticator accepts no credentials map: it returns false whatever is passed.
	 */
	@Override
	public boolean checkCredentials(Map<String, String> credentials) {
		return false;
	}

	@Override
	public String getKey() {
		return AUTHENTICATOR_KEY;
	}

	/**
	 * Parses the passport stored for the session id. When the token service reports it expired,
	 * the refresh token is exchanged for a new one, and the new token is written back under the
	 * same session id so later reads get it. Otherwise the stored string is returned as is.
	 */
	private String getPfrSsoPassport(WorkspaceWebAuthenticationDetails details) {
		String tokenStr = pfrLoginPassportManager.getPassport(details.getSessionId());
		PfrToken pfrToken = pfrTokenService.getTokenFromStr(tokenStr);
		boolean isTokenExpire = pfrTokenService.isTokeExpire(pfrToken);
		if (isTokenExpire) {
			String freshToken = pfrTokenService.refreshToken(pfrToken.getRefreshToken());
			pfrLoginPassportManager.setPassport(freshToken, details.getSessionId());
			return freshToken;
		} else {
			return tokenStr;
		}
	}
	
	/**
	 * The login, main and current config names all take the one config name from the result.
	 * stimate.shared set to "true" makes StimateUserDetailsExtenderExtension stop before its
	 * connection-user lookup. With linked details, the id is the linked workspace user's and the
	 * user is attached; otherwise the id is the shared user id keyed by "stimate".
	 */
	private UserInfo getUserInfo(PfrAuthenticationResult pfrAuthenticationResult) {
		StimateSharedUserEntity sharedUser = getSharedUser(pfrAuthenticationResult.getUserName());
		StimateUserAuthnDetailsEntity stimateUserDetails = userDetailsRepository.findByStimateUserId(sharedUser.getId());
		// Decimal form of the shared user id, e.g. 42 gives "42", used both for stimate.id and for
		// the unattached id.
		String sharedUserId = Integer.toString(sharedUser.getId().intValue());
		String configId = getConfigId(pfrAuthenticationResult.getConfigName());
		UserInfo userInfo = new UserInfo();
		userInfo.setAttribute("stimate.username", pfrAuthenticationResult.getUserName());
		userInfo.setAttribute("stimate.workplace", properties.getPfrDefaultWorkplace());
		userInfo.setAttribute("stimate.loginConfigName", pfrAuthenticationResult.getConfigName());
		userInfo.setAttribute("stimate.mainConfigName", pfrAuthenticationResult.getConfigName());
		userInfo.setAttribute("stimate.helpContext", pfrAuthenticationResult.getHelpContext());
		userInfo.setAttribute("stimate.configName", pfrAuthenticationResult.getConfigName());
		userInfo.setAttribute("stimate.configId", configId);
		userInfo.setAttribute("stimate.shared", "true");
		userInfo.setAttribute("stimate.id", sharedUserId);
		if (stimateUserDetails != null) {
			Integer id= stimateUserDetails.getUser().getId();
			userInfo.setId(id);
			userInfo.setAttached(true);
		} else {
			userInfo.setId("stimate", sharedUserId);
	    }
		return userInfo;
	}

	/**
	 * Find-or-create by user name. The entity returned by save is kept so that the caller can read
	 * its id.
	 */
	private StimateSharedUserEntity getSharedUser(String userName) {
		LOG.debug("Try to get PFR user...");
		StimateSharedUserEntity sharedUser = sharedUserRepository.findByUsername(userName);
		if (sharedUser == null) {
			sharedUser = new StimateSharedUserEntity();
			sharedUser.setUsername(userName);
			sharedUser = sharedUserRepository.save(sharedUser);
		}
		LOG.debug("PFR user successful saved in shared user repository. User data: {}", sharedUser);
		return sharedUser;
	}

	/**
	 * Reads the GUID from the connection's system parameters for the stimate.configId attribute.
	 */
	private String getConfigId(String configName) {
		ConnectionSysParams connectionParams = connectionGateway.getConnectionSysParams(configName);
		return connectionParams.getGuid();
	}
}
