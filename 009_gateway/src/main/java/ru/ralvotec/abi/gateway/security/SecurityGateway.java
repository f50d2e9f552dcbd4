package ru.ralvotec.abi.gateway.security;

import java.util.List;

import ru.ralvotec.abi.gateway.security.model.AuthenticationResult;
import ru.ralvotec.abi.gateway.security.model.OrganizationConfig;
import ru.ralvotec.abi.gateway.security.model.PfrAuthenticationResult;
import ru.ralvotec.abi.gateway.security.model.SecurityObject;
import ru.ralvotec.abi.gateway.security.model.SecurityObjectRights;
import ru.ralvotec.abi.gateway.security.model.StimateSessionInfo;
import ru.ralvotec.abi.gateway.security.model.User;
import ru.ralvotec.abi.gateway.security.model.Workplace;

/**
 * Session-level operations against the server: choose configuration, user and workplace, log in,
 * then query or change rights.
 */
public interface SecurityGateway {

	List<String> getConfigurations();

	List<User> getConfigurationUsers(String config);

	List<Workplace> getUserWorkplaces(String config, String user);

	/**
	 * The full login also records the client ip and user agent; the three-argument form takes no
	 * workplace.
	 */
	AuthenticationResult login(String userName, String password, String workplace, String config, String ip, String userAgent);

	AuthenticationResult login(String userName, String password, String config);
	
	AuthenticationResult loginBySsoPassport(String userName, String password, String ssoPassport, String config);		

	PfrAuthenticationResult loginByPfrSsoPassport(String pfrPassport, String workplace, String remoteHost, String browserInfo);

	String logout();
	void releaseSession();

	List<String> getConnectionNames();
	
	SecurityObject[] getSecurityObjects();
	/**
	 * Result is a bit mask built from StimateSecurityRights flags.
	 */
	int getUserRights(String userName, String securityObjectName, String configName);
	SecurityObjectRights[] getUserAllRights(String userName);

	/**
	 * rightsValue takes the same bit mask as getUserRights returns.
	 */
	void setUserRights(String userName, String securityObjectName, String configName, int rightsValue);
	void changePassword(String userName, String configName);
	
	StimateSessionInfo getStimateSessionInfo(String stimateSessionId);

	StimateSessionInfo getStimateSessionInfo(String stimateSessionId, String stimWebSrv);
	
	boolean isUserHasOrgs(String user, String password);
	OrganizationConfig[] getGetOrgClsList(String user, String password);
	
}
