/*
 * Interface for the gateway's security operations: listing configurations, their users and
 * workplaces; logging in by password, session id or SSO passport; logging out; and reading or
 * setting per-object user rights. The listing methods take the same config and user values that
 * the full login expects, so they can be called in turn to gather its arguments.
 */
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

public interface SecurityGateway {

	List<String> getConfigurations();

	List<User> getConfigurationUsers(String config);

	List<Workplace> getUserWorkplaces(String config, String user);

	/**
	 * The full login also records the client address and browser; the three-argument form joins
	 * an existing Stimate session.
	 */
	AuthenticationResult login(String configName, String userName, String password, String workplaceName, String remoteHost, String browserInfo);

	AuthenticationResult login(String stimateSessionId, String remoteHost, String browserInfo);
	
	/**
	 * The PFR variant below returns its own type, PfrAuthenticationResult, rather than
	 * AuthenticationResult.
	 */
	AuthenticationResult loginBySsoPassport(String ssoPassport, String workplace, String remoteHost, String browserInfo);		

	PfrAuthenticationResult loginByPfrSsoPassport(String pfrPassport, String workplace, String remoteHost, String browserInfo);

	String logout();
	void releaseSession();

	List<String> getConnectionNames();
	
	SecurityObject[] getSecurityObjects();
	int getUserRights(String userName, String objType, String objRef);
	SecurityObjectRights[] getUserAllRights(String userName);

	void setUserRights(String userName, String objType, String objRef, int rightsValue);
	void changePassword(String oldPassword, String newPassword);
	
	StimateSessionInfo getStimateSessionInfo(String stimateSessionId);

	StimateSessionInfo getStimateSessionInfo(String stimateSessionId, String stimWebSrv);
	
	boolean isUserHasOrgs(String configName, String userName);
	/**
	 * Takes the same configName and userName pair as isUserHasOrgs and returns organizations as
	 * OrganizationConfig entries, each carrying a name and a config.
	 */
	OrganizationConfig[] getGetOrgClsList(String configName, String userName);
	
}
