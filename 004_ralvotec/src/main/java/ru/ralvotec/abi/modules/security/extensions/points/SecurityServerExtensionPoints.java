/*
 * Declares the security module's extension points and the typed methods that plug extensions into
 * them. A string key constant names each point. registerExtensionPoints creates one point object
 * per key, of a kind that fits how it is used: list transform, consumer, provider, registry,
 * function or bi-consumer. Each register method files an extension under the same key through
 * registerExtension. SecurityServerExtensions later invokes the points by the same constants, and
 * register methods are typed to return this class, which allows chained calls.
 */
package ru.ralvotec.abi.modules.security.extensions.points;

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
import ru.ralvotec.abi.workspace.extensions.BaseExtensionPointsGroup;
import ru.ralvotec.abi.workspace.extensions.BiConsumerExtension;
import ru.ralvotec.abi.workspace.extensions.BiConsumerExtensionPoint;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtensionPoint;
import ru.ralvotec.abi.workspace.extensions.FunctionExtension;
import ru.ralvotec.abi.workspace.extensions.FunctionExtensionPoint;
import ru.ralvotec.abi.workspace.extensions.ListTransformExtension;
import ru.ralvotec.abi.workspace.extensions.ListTransformExtensionPoint;
import ru.ralvotec.abi.workspace.extensions.ProviderExtension;
import ru.ralvotec.abi.workspace.extensions.ProviderExtensionPoint;
import ru.ralvotec.abi.workspace.extensions.RegistryExtensionPoint;

public class SecurityServerExtensionPoints 
  extends BaseExtensionPointsGroup<SecurityServerExtensionPoints> {
  /**
   * Each key is used in three places: to create its point in registerExtensionPoints, in the
   * matching register method, and in SecurityServerExtensions to invoke the point. A change to a
   * value must hold in all three.
   */
  public static final String USERS_LIST_TRANSFORM = "security.users.list.transform";
  public static final String USER_DETAILS_PROVIDER = "security.user.details.provider";
  public static final String USER_DETAILS_EXTENDER = "security.user.details.extender";
  public static final String USER_DETAILS_UPDATER = "security.user.details.updater";
  public static final String USER_REMOVE = "security.user.remove";
  public static final String AUTHENTICATOR = "security.AUTHENTICATOR";
  public static final String AUTHN_DETAILS_EXTENDER = "security.AUTHN_DETAILS_EXTENDER";
  public static final String GROUPS_LIST_TRANSFORM = "security.GROUPS_LIST_TRANSFORM";
  public static final String SPRING_USER_DETAILS_PROVIDER = "security.SPRING_USER_DETAILS_PROVIDER";
  public static final String GLOBAL_PERMISSIONS_CONTRIBUTOR = "security.GLOBAL_PERMISSIONS_CONTRIBUTOR";
  public static final String USER_IDENTITY_ATTRIBUTES_EXTENDER = "security.USER_IDENTITY_ATTRIBUTES_EXTENDER";
  public static final String USER_AUTH_DETAILS_CREATOR = "security.USER_AUTH_DETAILS_CREATOR";
  public static final String USER_ACCOUNT_CREATOR = "security.USER_ACCOUNT_CREATOR";
  public static final String USER_RELATED_ACCOUNTS_FINDER = "security.USER_RELATED_ACCOUNTS_FINDER";
  public static final String LOGIN_PAGE_MODEL_CONSUMER = "security.LOGIN_PAGE_MODEL_CONSUMER";

  //region Users
  public SecurityServerExtensionPoints registerUsersListTransformer(ListTransformExtension<UserInfo, UserInfo> transformer) {
    return registerExtension(USERS_LIST_TRANSFORM, transformer);
  }

  /**
   * The updater and the extender both consume WorkspaceUserDetails. They are kept apart only by
   * key, so an extension registered here is reached through updateUserDetails and not through
   * extendUserDetails.
   */
  public SecurityServerExtensionPoints registerUserDetailsUpdater(ConsumerExtension<WorkspaceUserDetails> updater) {
    return registerExtension(USER_DETAILS_UPDATER, updater);
  }

  /**
   * Maps a UserInfo to WorkspaceUserDetails on a ProviderExtensionPoint; provideUserDetails
   * invokes it.
   */
  public SecurityServerExtensionPoints registerUserDetailsProvider(ProviderExtension<WorkspaceUserDetails, UserInfo> provider) {
    return registerExtension(USER_DETAILS_PROVIDER, provider);
  }
  
  public SecurityServerExtensionPoints registerUserDetailsExtender(ConsumerExtension<WorkspaceUserDetails> extender) {
    return registerExtension(USER_DETAILS_EXTENDER, extender);
  }
  
  /**
   * A remover receives the whole list of users in one call, not one user at a time.
   */
  public SecurityServerExtensionPoints registerUserRemover(ConsumerExtension<List<UserInfo>> remover) {
    return registerExtension(USER_REMOVE, remover);
  }
  //endregion

  public SecurityServerExtensionPoints registerAuthenticator(AuthenticationExtension authnProcessor) {
    return registerExtension(AUTHENTICATOR, authnProcessor);
  }
  
  /**
   * Input and output are both WorkspaceWebAuthenticationDetails, so an extender hands back a
   * details object for extendAuthnDetails to return.
   */
  public SecurityServerExtensionPoints registerAuthnDetailsExtender(ProviderExtension<WorkspaceWebAuthenticationDetails, WorkspaceWebAuthenticationDetails> extender) {
    return registerExtension(AUTHN_DETAILS_EXTENDER, extender);
  }

  public SecurityServerExtensionPoints registerGroupListTransformer(ListTransformExtension<GroupSummary, GroupSummary> transformer) {
    return registerExtension(GROUPS_LIST_TRANSFORM, transformer);
  }

  /**
   * Builds a WorkspaceUser from a WorkspaceUserIdentity; provideSpringUserDetails invokes it.
   */
  public SecurityServerExtensionPoints registerSpringUserDetailsProvider(ProviderExtension<WorkspaceUser, WorkspaceUserIdentity> springUserProvider) {
    return registerExtension(SPRING_USER_DETAILS_PROVIDER, springUserProvider);
  }

  /**
   * A contributor receives the list that getPermissionsConfiguration creates for each call and
   * adds its groups to it, as WorkspaceCorePermissionsContributorExtension does.
   */
  public SecurityServerExtensionPoints registerGlobalPermissionsContributor(ConsumerExtension<List<PermissionsConfigItem>> contributor) {
    return registerExtension(GLOBAL_PERMISSIONS_CONTRIBUTOR, contributor);
  }
  
  /**
   * A two-argument consumer: it reads the authentication details and writes into the string map
   * that extendUserIdentityAttributes then returns.
   */
  public SecurityServerExtensionPoints registerUserIdentityExtender(BiConsumerExtension<WorkspaceWebAuthenticationDetails, Map<String, String>> extender) {
    return registerExtension(USER_IDENTITY_ATTRIBUTES_EXTENDER, extender);
  }
  
  /**
   * This creator and the account creator below both produce UserAuthnDetailsEntity values. This
   * one starts from an existing UserInfo, the other from an AccountCreateRequest.
   */
  public SecurityServerExtensionPoints registerAuthDetailsCreator(FunctionExtension<UserInfo, UserAuthnDetailsEntity> creator) {
    return registerExtension(USER_AUTH_DETAILS_CREATOR, creator);
  }
  
  public SecurityServerExtensionPoints registerUserAccountCreator(FunctionExtension<AccountCreateRequest, UserAuthnDetailsEntity> creator) {
    return registerExtension(USER_ACCOUNT_CREATOR, creator);
  }
  
  /**
   * Maps WorkspaceUserDetails to a list of UserInfo; findAssignmentCandidates invokes it.
   */
  public SecurityServerExtensionPoints registerUserRelatedAccountsFinder(FunctionExtension<WorkspaceUserDetails, List<UserInfo>> finder) {
    return registerExtension(USER_RELATED_ACCOUNTS_FINDER, finder);
  }
  
  /**
   * An extender edits the login page's Spring MVC ModelAndView in place; the consumer returns
   * nothing.
   */
  public SecurityServerExtensionPoints registerLoginPageModelExtender(ConsumerExtension<ModelAndView> extender) {
    return registerExtension(LOGIN_PAGE_MODEL_CONSUMER, extender);
  }
  
  /**
   * Creates one point per key constant. Each point kind matches the extension interface its
   * register method accepts, for example ListTransformExtensionPoint for ListTransformExtension. A
   * new key needs a constant, a register method and a line here.
   */
  @Override
  protected void registerExtensionPoints() {
    registerExtensionPoint(new ListTransformExtensionPoint<>(USERS_LIST_TRANSFORM));
    registerExtensionPoint(new ConsumerExtensionPoint<>(USER_DETAILS_EXTENDER));
    
    registerExtensionPoint(new ConsumerExtensionPoint<>(USER_DETAILS_UPDATER));
    registerExtensionPoint(new ProviderExtensionPoint<>(USER_DETAILS_PROVIDER));
    
    registerExtensionPoint(new ConsumerExtensionPoint<>(USER_REMOVE));

    registerExtensionPoint(new RegistryExtensionPoint<>(AUTHENTICATOR));
    
    registerExtensionPoint(new ProviderExtensionPoint<>(AUTHN_DETAILS_EXTENDER));
    
    registerExtensionPoint(new ListTransformExtensionPoint<>(GROUPS_LIST_TRANSFORM));
    registerExtensionPoint(new ProviderExtensionPoint<>(SPRING_USER_DETAILS_PROVIDER));
    
    registerExtensionPoint(new ConsumerExtensionPoint<>(GLOBAL_PERMISSIONS_CONTRIBUTOR));
    registerExtensionPoint(new BiConsumerExtensionPoint<>(USER_IDENTITY_ATTRIBUTES_EXTENDER));
    
    registerExtensionPoint(new FunctionExtensionPoint<>(USER_AUTH_DETAILS_CREATOR));
    registerExtensionPoint(new FunctionExtensionPoint<>(USER_ACCOUNT_CREATOR));
    registerExtensionPoint(new FunctionExtensionPoint<>(USER_RELATED_ACCOUNTS_FINDER));
    
    registerExtensionPoint(new ConsumerExtensionPoint<>(LOGIN_PAGE_MODEL_CONSUMER));
    
  }

}
