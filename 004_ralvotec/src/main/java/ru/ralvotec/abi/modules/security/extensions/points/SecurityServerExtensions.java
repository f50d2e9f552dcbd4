/*
 * Invokes the security extension points declared in SecurityServerExtensionPoints, one method per
 * key, by passing the key and the arguments to the inherited apply. Most methods return apply's
 * result directly. getPermissionsConfiguration and extendUserIdentityAttributes instead hand a
 * mutable object to consumers and return that same object.
 */
package ru.ralvotec.abi.modules.security.extensions.points;

import static ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints.*;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.web.servlet.ModelAndView;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.extensions.AuthenticationExtension;
import ru.ralvotec.abi.modules.security.model.AccountCreateRequest;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.modules.security.model.UserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.model.WorkspaceUserIdentity;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceUser;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.workspace.extensions.BaseExtensionsGroup;

public class SecurityServerExtensions extends BaseExtensionsGroup<SecurityServerExtensions> {
    
  public List<UserInfo> transformUsersList(List<UserInfo> users) {
    // This is the only method that casts apply's result; transformGroupsList returns it with no
    // cast.
    return (List<UserInfo>) apply(USERS_LIST_TRANSFORM, users);
  }

  public WorkspaceUserDetails updateUserDetails(WorkspaceUserDetails user) {
    return apply(USER_DETAILS_UPDATER, user);
  }

  public WorkspaceUserDetails provideUserDetails(UserInfo user) {
    return apply(USER_DETAILS_PROVIDER, user);
  }

  public WorkspaceUserDetails extendUserDetails(WorkspaceUserDetails user) {
    return apply(USER_DETAILS_EXTENDER, user);
  }

  public void removeUsers(List<UserInfo> users) {
    // apply's result is ignored, so removal happens only through what the registered removers do.
    apply(USER_REMOVE, users);
  }

  public AuthenticationExtension getAuthenticator(String authnKey) {
    // The key is handed to the registry point, and the AuthenticationExtension it yields is
    // returned as is.
    return apply(AUTHENTICATOR, authnKey);
  }

  public WorkspaceWebAuthenticationDetails extendAuthnDetails(WorkspaceWebAuthenticationDetails controller) {
    return apply(AUTHN_DETAILS_EXTENDER, controller);
  }

  public List<GroupSummary> transformGroupsList(List<GroupSummary> groups) {
    return apply(GROUPS_LIST_TRANSFORM, groups);
  }
  
  public WorkspaceUser provideSpringUserDetails(WorkspaceUserIdentity idetity) {
    return apply(SPRING_USER_DETAILS_PROVIDER, idetity);
  }
  
  public List<PermissionsConfigItem> getPermissionsConfiguration() {
    // A fresh list for each call means a caller may change the result without affecting later
    // calls.
    List<PermissionsConfigItem> config = new LinkedList<>();
    // Contributors fill the list; with WorkspaceCorePermissionsContributorExtension registered,
    // the list gains the "security" group.
    apply(GLOBAL_PERMISSIONS_CONTRIBUTOR, config);
    return config;
  }
  
  public Map<String, String> extendUserIdentityAttributes(WorkspaceWebAuthenticationDetails userDetails, Map<String, String> attributes) {
    // Extenders change attributes in place, so the map passed in must be mutable. The same
    // instance is returned.
    apply(USER_IDENTITY_ATTRIBUTES_EXTENDER, userDetails, attributes);
    return attributes;
  }
  
  public List<UserAuthnDetailsEntity> createUserAuthnDetails(UserInfo user) {
    return apply(USER_AUTH_DETAILS_CREATOR, user);
  }
  
  public List<UserAuthnDetailsEntity> createAuthnDetails(AccountCreateRequest request) {
    return apply(USER_ACCOUNT_CREATOR, request);
  }
  
  public List<List<UserInfo>> findAssignmentCandidates(WorkspaceUserDetails user){
    return apply(USER_RELATED_ACCOUNTS_FINDER, user);
  }
  
  public void extendLoginPageModel(ModelAndView model) {
    // Changes land directly on the passed ModelAndView, so the caller sees them after this
    // returns.
    apply(LOGIN_PAGE_MODEL_CONSUMER, model);
  }
}
