/*
 * Contract that looks up the user records matching a given set of workspace user details.
 */
package ru.ralvotec.abi.modules.security.services;

import java.util.List;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.model.UserInfo;

public interface UserAccountFinder {

	public List<UserInfo> find(WorkspaceUserDetails userDetails);

}
