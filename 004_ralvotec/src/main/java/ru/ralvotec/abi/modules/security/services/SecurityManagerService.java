/*
 * Service contract for user accounts, groups, links between users and groups or roles, and
 * principal permissions. Fourteen methods carry a RequiresPermissions string of the form
 * "name:operation", and several share the same string. The two Unsecured methods and the last two
 * methods carry no annotation, so any check on them rests with the implementation.
 */
package ru.ralvotec.abi.modules.security.services;

import java.util.List;

import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermissions;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.model.AccountCreateRequest;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.modules.security.model.PermissionAssociationEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;

public interface SecurityManagerService {

	// UserAccounts management
	@RequiresPermissions("users:r")
	List<UserInfo> getUserInfos();

	/**
	 * Needs the same permission as listing users.
	 */
	@RequiresPermissions("users:r")
	WorkspaceUserDetails getUserDetails(UserInfo user);

	/**
	 * Returns the details as they stand after the update.
	 */
	@RequiresPermissions("users:m")
	WorkspaceUserDetails updateUserDetails(WorkspaceUserDetails updated);

	/**
	 * Removes every user in the list under one permission.
	 */
	@RequiresPermissions("users:m")
	void removeUsers(List<UserInfo> users);

	// Groups management
	@RequiresPermissions("groups:r")
	List<GroupSummary> getGroups();

	// User-Group mapping
	@RequiresPermissions("users:m")
	UserInfo linkUser(UserInfo user);

	/**
	 * Returns the user info after the listed authnIds are unlinked.
	 */
	@RequiresPermissions("users:m")
	UserInfo unlinkUser(UserInfo user, List<String> authnIds);

	/**
	 * Same permission and inputs as unlinkUser, but a separate operation.
	 */
	@RequiresPermissions("users:m")
	UserInfo removeUserAuthns(UserInfo user, List<String> authnIds);

	/**
	 * Users and groups are addressed by Integer id here, not by UserInfo.
	 */
	@RequiresPermissions("users:m")
	void addUserToGroups(Integer userId, List<Integer> groupIds);

	@RequiresPermissions("users:m")
	void removeUserFromGroups(Integer userId, List<Integer> groupIds);

	/**
	 * Pairs with addUserToRoles below; both need the same permission.
	 */
	@RequiresPermissions("users:m")
	void removeUserFromRoles(Integer userId, List<Integer> roleIds);

	@RequiresPermissions("users:m")
	void addUserToRoles(Integer userId, List<Integer> roleIds);

	// Permission management
	@RequiresPermissions("principals:changePermissions")
	PermissionAssociationEntity setPrincipalPermission(Integer principalId, String sourceObjectType, String targetObjectType, String targetObjectId, Boolean readOnly);

	/**
	 * Takes the same identifying arguments as setPrincipalPermission, without the readOnly flag.
	 */
	@RequiresPermissions("principals:changePermissions")
	void revokePrincipalPermission(Integer principalId, String sourceObjectType, String targetObjectType, String targetObjectId);

	/** Updates user details without permission checks */
	WorkspaceUserDetails updateUserDetailsUnsecured(WorkspaceUserDetails workspaceUserDetails);

	/** Returns user details without permission checks */
	WorkspaceUserDetails getUserDetailsUnsecured(UserInfo userInfo);

	/**
	 * No RequiresPermissions annotation, unlike the management methods above.
	 */
	void assignWorkspaceAccountWithExternalAccount(Integer workspaceUserId, UserInfo externalUser);

	/**
	 * Also unannotated; the request object carries the account creation data.
	 */
	void createAccount(UserInfo user, AccountCreateRequest request);
}
