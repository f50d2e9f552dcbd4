/*
 * Authenticates workspace logins through SecurityGateway against users in a connection file.
 * authenticate resolves the user in the connection file and reads the stored details to check the
 * disabled flag and the last-used workplace. It then logs in either with credentials or with an
 * existing session id, and builds a UserInfo that either points at a linked workspace user or
 * carries an id of type "stimate". Users missing from the connection file go down a shared-user
 * path that keeps their own rows under the fixed key "connection.config".
 * postProcessAuthentication later logs in again with the connection file's stored credentials, or
 * with an SSO passport when no details are stored. Gateway errors are mapped to Spring Security
 * exceptions.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Transactional;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParams;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.AuthenticationResult;
import ru.ralvotec.abi.gateway.security.model.StimateSessionInfo;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.extensions.AbstractAuthenticationExtension;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.stimate.security.StimateSecurityConfigurationProperties;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateSharedUserRepository;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.modules.stimate.security.model.StimateSharedUserEntity;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;
import ru.ralvotec.common.util.Base64;

public class StimateAuthenticatorExtension  extends AbstractAuthenticationExtension 
{
	/**
	 * These fragments are compared against the lowercased gateway error text in authenticate, so
	 * they must stay lowercase to match.
	 */
	private final static String MSG_WRONG_USERNAME_SUFFIX = " в системе не зарегистрирован";
	private final static String MSG_WRONG_USERNAME_PREFIX = "пользователь ";
	private final static String MSG_WRONG_PWD = "пароль";
	private SecurityGateway securityGateway;
	private ConnectionConfigGateway connectionGateway;
	private StimateSecurityConfigurationProperties properties;
	private StimateUserDetailsRepository userDetailsRepository;
	private StimateSharedUserRepository sharedUserRepository;

	public StimateAuthenticatorExtension(SecurityGateway securityGateway,
			ConnectionConfigGateway connectionGateway,
			StimateUserDetailsRepository userDetailsRepository,
			UserRepository userRepository,
			StimateSharedUserRepository sharedUserRepository,
			StimateSecurityConfigurationProperties properties) {
		this.securityGateway = securityGateway;
		this.connectionGateway = connectionGateway;
		this.userDetailsRepository = userDetailsRepository;
		this.sharedUserRepository = sharedUserRepository;
		this.properties = properties;
	}

	@Override
	public String getKey() {
		return "stimate";
	}

	@Override
	public UserInfo authenticate(
				Authentication authentication, 
				WorkspaceWebAuthenticationDetails details, boolean fromRememberMe) {
		// A supplied session id is bound to the current session holder, and populateDetails
		// overwrites username, config name and workplace from the gateway's session info. The
		// reads below therefore see those values. An unknown session id fails here with
		// BadCredentialsException, before the try block.
		String stimateSessionId = details.getParameter("stimateSessionId");
		if(stimateSessionId!=null) {
			StimateSessionManager.getStimateSession().setId(stimateSessionId);
			populateDetails(details, stimateSessionId);
		}
		
		String name = details.getParameter("username");
		String configName = details.getParameter("stimate.configName");
		// These checks run outside the try, so a missing parameter surfaces as
		// NullPointerException and is not wrapped in AuthenticationServiceException.
		Preconditions.checkNotNull(name, "username parameter is null");
		Preconditions.checkNotNull(configName, "stimate.configNameparameter is null");
		try {
			String workplace = details.getParameter("stimate.workplace");
			ConnectionUser connectionUser = connectionGateway.findUserByName(configName, name);
			// The defaults -1 and null stay only when the user is absent from the connection file,
			// and that case takes the shared-user branch, which never writes them into userInfo.
			int stimateUserId = -1;
			String configId = null;
			StimateUserAuthnDetailsEntity stimateUserDetails = null;
			if(connectionUser!=null) {
				stimateUserId = connectionUser.getId();
				ConnectionSysParams connectionParams = connectionGateway.getConnectionSysParams(configName);
				configId = connectionParams.getGuid();
				StimateConfigKey configKey = new StimateConfigKey(configId, configName);
				// Details are keyed by the config's guid and name together with the connection
				// user id. A disabled record stops the login before the gateway is contacted.
				stimateUserDetails = userDetailsRepository.findByConfigAndStimateUserId(configKey, stimateUserId);
				if(stimateUserDetails!=null) {
					if(!stimateUserDetails.isEnabled()) {
						throw new DisabledException(
								String.format("Учетная запись пользователя [%s] отключена в файле подключений [%s]"
										, name
										, configName
								));
					}
					// A null or empty workplace falls back to the one last used under these
					// details.
					if(Strings.isNullOrEmpty(workplace))
						workplace = stimateUserDetails.getLastUsedWorkplace();
				}
			}
			Object credentials = details.getParameter("password");
			// A missing password is sent to the gateway as an empty string.
			String password = credentials!=null ? credentials.toString() : "";
			AuthenticationResult result = null;
			// Without a session id, the gateway logs in with config, name, password and workplace.
			// With one, it only validates the existing session, and the password is ignored.
			if(stimateSessionId==null)
				result = securityGateway.login(configName, name, password, workplace, details.getRemoteAddress(), details.getHeader("User-Agent"));
			else 
				result = securityGateway.login(stimateSessionId, details.getRemoteAddress(), details.getHeader("User-Agent"));
			if (!result.isAuthenticated()) 
				throw new BadCredentialsException("Ошибка аутентификации: " + result.getErrorMessage());


			UserInfo userInfo = new UserInfo();
			
			// These attributes travel with the authenticated user; StimateAuthnDetailsExtender and
			// postProcessAuthentication read "stimate.workplace" back.
			userInfo.setAttribute("stimate.username", name);
			userInfo.setAttribute("stimate.workplace", workplace);
			userInfo.setAttribute("stimate.loginConfigName", configName);
			userInfo.setAttribute("stimate.mainConfigName", details.getParameter("stimate.mainConfigName"));
			userInfo.setAttribute("stimate.organizationName", details.getParameter("stimate.organizationName"));
			userInfo.setAttribute("stimate.helpContext", result.getHelpContext());
			

			// User is not in the connection file: handle as a shared user
			if(connectionUser==null) {
				// Shared users have no config guid, so the fixed key "connection.config" serves as
				// both config name and id for their attributes and stored details.
				userInfo.setAttribute("stimate.shared", "true");
				userInfo.setAttribute("stimate.configName", "connection.config");
				userInfo.setAttribute("stimate.configId", "connection.config");
				StimateSharedUserEntity sharedUser = sharedUserRepository.findByUsername(name);
				// The shared-user row is created on first login, so the user keeps the same id on
				// later logins.
				if(sharedUser==null) {
					sharedUser = new StimateSharedUserEntity();
					sharedUser.setUsername(name);
					sharedUser = sharedUserRepository.save(sharedUser);
				}
				
				// The lookup uses the shared user's own id, not a connection-file id.
				stimateUserDetails = userDetailsRepository.findByConfigAndStimateUserId(
						new StimateConfigKey("connection.config", "connection.config")
						, sharedUser.getId());
				if(stimateUserDetails!=null) {
					if(!stimateUserDetails.isEnabled()) {
						throw new DisabledException(
								String.format("Учетная запись пользователя [%s] отключена в файле подключений [%s]"
										, name
										, configName
								));
					}
					// Here only a null workplace is replaced, and the attribute is rewritten
					// because it was already set above.
					if(workplace==null) {
						workplace = stimateUserDetails.getLastUsedWorkplace();
						userInfo.setAttribute("stimate.workplace", workplace);
					}
				}
				
				// For example, shared user id 42 gives "stimate.id" = "42", and, when no details
				// exist, an id of type "stimate" with value "42".
				String sharedUserIdStr  = Integer.toString(sharedUser.getId());
				userInfo.setAttribute("stimate.id", sharedUserIdStr);
				 
				// With stored details, the UserInfo takes the linked workspace user's id and is
				// marked attached; otherwise it is identified only by its shared-user id.
				if(stimateUserDetails!=null) {
					userInfo.setId(stimateUserDetails.getUser().getId());
					userInfo.setAttached(true);
				} else {
					userInfo.setId("stimate", sharedUserIdStr);
				}
			} else {
				userInfo.setAttribute("stimate.configName", configName);
				userInfo.setAttribute("stimate.configId", configId);
				userInfo.setAttribute("stimate.id",  Integer.toString(stimateUserId));
				// The same choice as for shared users, but the unattached id is the
				// connection-file user id.
				if(stimateUserDetails!=null) {
					userInfo.setId(stimateUserDetails.getUser().getId());
					userInfo.setAttached(true);
				} else {
					userInfo.setId("stimate", Integer.toString(stimateUserId));
				}
			}
		
			return userInfo;
		} catch (AuthenticationException ae) {
			// Authentication exceptions thrown above, such as DisabledException and
			// BadCredentialsException, pass through unchanged instead of being wrapped by the
			// catch-all below.
			throw ae;
		} catch (StimateResponseErrorException se) {
        	// An expired password, flagged by the NeedNewPW attribute equal to "1", is checked
        	// first and so wins over the message rules. A lowercased message that starts with the
        	// prefix and ends with the suffix, or that contains the password fragment, becomes
        	// BadCredentialsException. Any other gateway error becomes
        	// AuthenticationServiceException.
        	String msg = SafeUtils.safeGet(se.getOriginalMessage(), "").toLowerCase();
    		if("1".equals(se.getErrorAttributes().get("NeedNewPW"))) {
            	throw new CredentialsExpiredException(se.getOriginalMessage(), se);
    		}
        	if(msg.startsWith(MSG_WRONG_USERNAME_PREFIX) && msg.endsWith(MSG_WRONG_USERNAME_SUFFIX)) {
        		throw new BadCredentialsException(se.getMessage());
        	}
        	if(msg.contains(MSG_WRONG_PWD)) {
        		throw new BadCredentialsException(se.getMessage());
        	}
			throw new AuthenticationServiceException("Ошибка аутентификации: "+se.getMessage(), se);
		} 
		catch (Exception ex) {
			// Every other failure, including exceptions from the gateway lookups, is wrapped so
			// that callers see an AuthenticationException.
			throw new AuthenticationServiceException("Ошибка аутентификации: "+ex.getMessage(), ex);
		}
	}


	@Override
	public boolean checkCredentials(Map<String, String> parameters) {
		String connectionName = parameters.get("stimate.configName");
		ConnectionUser connectionUser = connectionGateway.findUserByName(connectionName, parameters.get("username"));
		return connectionUser!=null 
				&& passwordMatches(parameters.get("password"), connectionUser.getPassword());
	}

	/**
	 * Compares UTF-8 bytes with MessageDigest.isEqual instead of String.equals. Null on both sides
	 * counts as a match, and null on one side as a mismatch.
	 */
	private static boolean passwordMatches(String supplied, String expected) {
		if(supplied==null || expected==null)
			return supplied==expected;
		return MessageDigest.isEqual(
				supplied.getBytes(StandardCharsets.UTF_8),
				expected.getBytes(StandardCharsets.UTF_8));
	}


	/**
	 * Re-establishes a gateway session after authentication, inside a transaction so the workplace
	 * cleanup below is saved with it. Users with no workspace id and users of authenticator type
	 * "pfr" are skipped. Users with no stored details go to the SSO passport path.
	 */
	@Override
	@Transactional
	public void postProcessAuthentication(AbstractAuthenticationToken authenticated) {
	      WorkspaceWebAuthenticationDetails details = (WorkspaceWebAuthenticationDetails) authenticated.getDetails();
	      WorkspaceUserDetails userDetails = details.getUserDetails();
	      Integer userId = userDetails.getId();
	      String authType = userDetails.getAuthenticatorType();
	      boolean isPfr = authType.equals("pfr");
	      if(userId==null || isPfr)
	    	  return;
	      StimateUserAuthnDetailsEntity detailsEntity = userDetailsRepository.findByUserId(userId);
	      if(detailsEntity==null) {
	    	  mayBeAuthenticateBySsoPassport(details);
	    	  return;
	      }
	      String configName = detailsEntity.getConfig().getName();
	      // The stored config and connection-file id must still resolve to a user; otherwise the
	      // login fails with UsernameNotFoundException.
	      ConnectionUser connectionUser = connectionGateway.findUserById(configName, detailsEntity.getStimateUserId());
	      
	      if(connectionUser==null)
	    	  throw new UsernameNotFoundException(
	    			  String.format("Пользователь с идентификатором [%s] не найден в файле подключений [%s]"
	    					  , detailsEntity.getStimateUserId()
	    					  , configName
	    			  ));
	      // The workplace comes first from the request parameter, then from the user attribute,
	      // then from the last-used value. It is then checked against the user's allowed list. For
	      // example, last used "A" with a list of ["B","C"] gives "B", and an empty or missing
	      // list gives null.
	      String workplace = details.getParameter("stimate.workplace");
	      if(Strings.isNullOrEmpty(workplace)) {
	    	  workplace = userDetails.getAttribute("stimate.workplace");
	      }
	      if(Strings.isNullOrEmpty(workplace))
	    	  workplace = detailsEntity.getLastUsedWorkplace();
	      List<String> workplaces = connectionUser.getWorkplaces();
	      if(Lists.isNullOrEmpty(workplaces))
	    	  workplace = null;
	      else if(!workplaces.contains(workplace)) {
	    	  workplace = workplaces.get(0);
	      }
	      // When no workplace could be chosen, a stale last-used value is cleared so that later
	      // logins do not fall back to it.
	      if(Strings.isNullOrEmpty(workplace) && detailsEntity.getLastUsedWorkplace()!=null) {
	    	  detailsEntity.setLastUsedWorkplace(null);
	    	  userDetailsRepository.save(detailsEntity);
	      }
	      
	      // This login uses the name and password stored in the connection file, not values from
	      // the request.
	      AuthenticationResult result = 
	    		  securityGateway.login(
	    				  detailsEntity.getConfig().getName(), 
	    				  connectionUser.getRussName(), 
	    				  connectionUser.getPassword(), 
	    				  workplace, details.getRemoteAddress(), 
	    				  details.getHeader("User-Agent"));
	      
	      if(!result.isAuthenticated())
	    	  throw new BadCredentialsException("Ошибка аутентификации: " + result.getErrorMessage());
	}
	/**
	 * The passport attribute is Base64-decoded into UTF-8 JSON text. Without the attribute, the
	 * method returns without contacting the gateway.
	 */
	private void mayBeAuthenticateBySsoPassport(WorkspaceWebAuthenticationDetails details) {
		String kristaSsoPasport = details.getUserDetails().getAttribute("saml.attribute.passport");
		if(kristaSsoPasport!=null) {
			String passportJson = new String(Base64.decode(kristaSsoPasport), StandardCharsets.UTF_8);
			authenticateBySsoPassport(passportJson, details);
		}
	}
	private void authenticateBySsoPassport(String kristaSsoPasport, WorkspaceWebAuthenticationDetails details) {
		// SSO login always uses the configured default workplace.
		AuthenticationResult result = 
	    		  securityGateway.loginBySsoPassport(
	    				  kristaSsoPasport, 
	    				  properties.getSsoDefaultWorkplace(), 
	    				  details.getRemoteAddress(), 
	    				  details.getHeader("User-Agent"));
		if(!result.isAuthenticated())
	    	  throw new BadCredentialsException("Ошибка аутентификации: " + result.getErrorMessage());

	      // On success, the session's config name and workplace are copied onto the user details.
	      // Null session info leaves them unchanged.
	      StimateSessionInfo stimateSessionInfo = securityGateway.getStimateSessionInfo(result.getSessionId());
	      if (stimateSessionInfo != null) {
	    	  WorkspaceUserDetails userDetails = details.getUserDetails();
	          userDetails.setAttribute("stimate.configName", stimateSessionInfo.getConfigName());
	          userDetails.setAttribute("stimate.workplace", stimateSessionInfo.getWorkplace());
	      }
	}
	private void populateDetails(WorkspaceWebAuthenticationDetails details, String stimateSessionId) {
		StimateSessionInfo stimateSessionInfo = securityGateway.getStimateSessionInfo(stimateSessionId);
		if (stimateSessionInfo == null) {
			throw new BadCredentialsException("Некорректный идентификатор сессии сметы");
		}
		// Both "username" and "stimate.username" take the session's user name, replacing any
		// values from the request.
		details.setParameter("username", stimateSessionInfo.getUserName());
		details.setParameter("stimate.username", stimateSessionInfo.getUserName());
		details.setParameter("stimate.configName", stimateSessionInfo.getConfigName());
		details.setParameter("stimate.workplace", stimateSessionInfo.getWorkplace());
	}
}
