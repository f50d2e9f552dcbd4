/*
 * Exposes user, group, role, permission, session and credential operations as a REST controller
 * that mostly delegates to SecurityManagerService, ServerSecurityService and
 * DbUserDetailsRepository and wraps each result, or nothing, in a Future. Transactions are set per
 * method by annotation, with read-only ones for queries. The injected request and response are
 * used only by logout and the session-timeout call. The permission tree and per-object operations
 * are built from the permissions configuration contributed through SecurityServerExtensions, and
 * database usernames are checked for clashes before saving.
 */
package ru.ralvotec.abi.modules.security.gwt.server.rpc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.common.gwt.client.validation.ConstraintViolation;
import ru.ralvotec.abi.common.gwt.client.validation.ValidationResult;
import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.security.context.SecurityContext;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.DbUserDetailsRepository;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensions;
import ru.ralvotec.abi.modules.security.gwt.client.dto.PermissionDTO;
import ru.ralvotec.abi.modules.security.gwt.client.dto.PermissionTreeItem;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.model.AccountCreateRequest;
import ru.ralvotec.abi.modules.security.model.DbUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.modules.security.model.PermissionAssociationEntity;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.security.services.UserAccountFinder;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.data.jpa.deproxifier.annotations.CleanJpaProxies;
import ru.ralvotec.data.spring.TransactionalReadOnly;

@RestController
public class SecurityRestImpl implements SecurityRest {

    private final ServerSecurityService securityService;
    private final SecurityManagerService securityManagerService;
    private DbUserDetailsRepository detailsRepository;
    /**
     * Starts as the no-op encoder, so changePassword stores the text as given unless
     * setPasswordEncoder replaces it with an injected bean.
     */
    private PasswordEncoder passwordEncoder = NoOpPasswordEncoder.getInstance();
    private HttpServletRequest request;
    private HttpServletResponse response;
    private Extensions extensions;
    private UserAccountFinder userAccountFinder;

    @Autowired
    public SecurityRestImpl(ServerSecurityService securityService, DbUserDetailsRepository detailsRepository,
                            SecurityManagerService securityManagerService, HttpServletRequest request,
                            HttpServletResponse response, Extensions extensions, UserAccountFinder userAccountFinder) {
        this.securityService = securityService;
        this.detailsRepository = detailsRepository;
        this.securityManagerService = securityManagerService;
        this.request = request;
        this.response = response;
        this.extensions = extensions;
        this.userAccountFinder = userAccountFinder;
    }

    @Override
    @TransactionalReadOnly
    @CleanJpaProxies
    public Future<List<UserInfo>> getUsers() {
        return Future.of(securityManagerService.getUserInfos());
    }

    @Override
    @CleanJpaProxies
    @TransactionalReadOnly
    public Future<WorkspaceUserDetails> getUserDetails(UserInfo userInfo) {
        return Future.of(securityManagerService.getUserDetails(userInfo));
    }

    @Override
    @Transactional
    public Future<WorkspaceUserDetails> updateUserDetails(WorkspaceUserDetails userDetails) {
        return Future.of(securityManagerService.updateUserDetails(userDetails));
    }

    @Override
    @Transactional
    public Future<Void> usersRemove(List<UserInfo> ids) {
        securityManagerService.removeUsers(ids);
        return Future.empty();
    }

    @Override
    @Transactional
    public Future<Void> changePassword(Integer id, String pwd) {
        // The password is encoded here, before the repository stores it, so the repository only
        // ever receives the encoder's output.
        detailsRepository.setPassword(id, passwordEncoder.encode(pwd));
        return Future.empty();
    }

    @Override
    @TransactionalReadOnly
    @CleanJpaProxies
    public Future<SecurityContext> getSecurityContext() {
        return Future.of(securityService.getSecurityContext());
    }

    @Override
    public Future<PermissionAssociationEntity> setPrincipalPermission(Integer principalId, String resourceClass, String operation,
                                                                      String resourceId, Boolean denied) {
        return Future.of(securityManagerService.setPrincipalPermission(principalId, resourceClass, operation, resourceId, denied));
    }

    @Override
    public Future<Void> revokePrincipalPermission(Integer principalId, String resourceClass, String operation, String resourceId) {
        securityManagerService.revokePrincipalPermission(principalId, resourceClass, operation, resourceId);
        return Future.empty();
    }


    @Override
    @TransactionalReadOnly
    public Future<List<GroupSummary>> getGroups() {
        return Future.of(securityManagerService.getGroups());
    }

    @Override
    public Future<UserInfo> linkUsers(List<UserInfo> items) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Future<UserInfo> unlinkUser(UserInfo user, String type) {
        // The service takes a list of authenticator types, so the single type is wrapped in a
        // one-element list; removeUserAuthns below does the same.
        return Future.of(securityManagerService.unlinkUser(user, Arrays.asList(type)));
    }

    @Override
    public Future<UserInfo> removeUserAuthns(UserInfo user, String type) {
        return Future.of(securityManagerService.removeUserAuthns(user, Arrays.asList(type)));
    }

    @Override
    public Future<UserInfo> linkUser(UserInfo userInfo) {
        return Future.of(securityManagerService.linkUser(userInfo));
    }

    @Override
    public Future<Void> logout() {
        securityService.logout(request, response);
        return Future.empty();
    }

    @Override
    @Transactional
    public Future<Void> addUserToGroups(Integer userId, List<Integer> groupIds) {
        securityManagerService.addUserToGroups(userId, groupIds);
        return Future.empty();
    }

    @Override
    @Transactional
    public Future<Void> removeUserFromGroups(Integer userId, List<Integer> ids) {
        securityManagerService.removeUserFromGroups(userId, ids);
        return Future.empty();
    }

    @Override
    @Transactional
    public Future<Void> removeUserFromRoles(Integer userId, List<Integer> roleIds) {
        securityManagerService.removeUserFromRoles(userId, roleIds);
        return Future.empty();
    }

    @Override
    @Transactional
    public Future<Void> addUserToRoles(Integer userId, List<Integer> roleIds) {
        securityManagerService.addUserToRoles(userId, roleIds);
        return Future.empty();
    }

    /**
     * Optional injection: when no PasswordEncoder bean exists, this setter is not called and the
     * no-op default from the field stays in place.
     */
    @Autowired(required = false)
    public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public Future<List<PermissionTreeItem>> getSystemSecurityObjects() {
        List<PermissionTreeItem> value = new ArrayList<>();
        List<PermissionsConfigItem> configuration = extensions.group(SecurityServerExtensions.class).getPermissionsConfiguration();
        // Collectors.toMap throws IllegalStateException if two configuration items share an id.
        Map<String, PermissionsConfigItem> byId = configuration.stream().collect(Collectors.toMap(PermissionsConfigItem::getId, Function.identity()));
        Map<String, PermissionTreeItem> result = new HashMap<>();

        // Attach items level by level until no more parents can be resolved
        while (true) {
            int handled = 0;
            // Iterates a copy of the entries because byId.remove runs inside the loop; removing
            // from the live view while iterating it would fail.
            for (Map.Entry<String, PermissionsConfigItem> entry : new HashSet<>(byId.entrySet())) {
                PermissionsConfigItem v = entry.getValue();
                String parentId = v.getParentId();
                String key = entry.getKey();
                if (parentId == null) {
                    // Only items without a parent go into the returned list; every other item is
                    // reachable from its root.
                    PermissionTreeItem p = new PermissionTreeItem(key, false, v.getDescription(), null);
                    result.put(key, p);
                    byId.remove(key);
                    value.add(p);
                    handled++;
                } else if (result.containsKey(parentId)) {
                    PermissionTreeItem p = new PermissionTreeItem(key, false, v.getDescription(), null);
                    result.put(key, p);
                    // The containsKey check above guarantees the parent is in result here.
                    result.get(parentId).addItem(p);
                    byId.remove(key);
                    handled++;
                }
            }
            // A pass with no progress means every remaining item has a parent that cannot be
            // placed.
            if (handled == 0) {
                break;
            }
        }
        // Items still left name a parent id that is absent from the configuration, or their
        // parents form a cycle.
        if (!byId.isEmpty()) {
            throw new IllegalStateException("Not all permissions' parent has been resolved");
        }
        return Future.of(value);
    }


    @Override
    public Future<List<PermissionDTO>> getSecurityObjectsPermissions(String id) {
        List<PermissionsConfigItem> configuration = extensions.group(SecurityServerExtensions.class).getPermissionsConfiguration();
        // Selects the configuration item with the requested id and converts each of its operations
        // into a PermissionDTO carrying resource class, operation, resource id and description.
        PermissionsConfigItem found = Lists.findFirst(configuration, p -> p.getId().equals(id));
        List<PermissionDTO> result = Lists.map(found.getOperations(), (SecuredObjectPermission o) -> new PermissionDTO(o.getResourceClass(), o.getOperation(), o.getResourceId(), o.getDescription()));
        return Future.of(result);
    }

    @Override
    public Future<List<UserInfo>> findAssignmentCandidates() {
        // Candidates are looked up from the details of the currently authenticated user's security
        // context.
        return Future.of(userAccountFinder.find(ServerSecurity.get().getSecurityContext().getDetails()));
    }

    @Override
    public Future<Void> assignWith(Integer userId, UserInfo toAssign) {
        securityManagerService.assignWorkspaceAccountWithExternalAccount(userId, toAssign);;
        return Future.empty();
    }

    @Override
    public Future<Boolean> checkCredentials(String authenticatorType, List<Map<String, String>> params) {
        // Only the first parameter map is passed on; an empty list throws
        // IndexOutOfBoundsException.
        return Future.of(securityService.checkCredentials(authenticatorType, params.get(0)));
    }

    @Override
    public Future<Void> createAccount(UserInfo creator, AccountCreateRequest account) {
        securityManagerService.createAccount(creator, account);
        return Future.empty();
    }

    @Override
    public Future<ValidationResult> validateDbUser(WorkspaceUserDetails user) {
        ValidationResult result = new ValidationResult();
        // Username lookup is case-insensitive, so "Admin" clashes with an existing "admin".
        DbUserAuthnDetailsEntity found = detailsRepository.findByUsernameIgnoreCase(user.getAttribute("db.username"));
        if (found != null) {
            String idStr = user.getId("db");
            boolean valid = true;
            // An existing match is allowed only if it is the same record as the user being
            // validated. A null or "-1" db id means the user has no database record yet, so any
            // match is a clash. For example, an existing id 5 with idStr "5" passes, while "7" or
            // "-1" adds a violation. A non-numeric idStr throws NumberFormatException.
            if (idStr != null && !"-1".equals(idStr)) {
                valid = found.getId().intValue() == Integer.parseInt(idStr);
            } else {
                valid = false;
            }
            if (!valid) {
                // The violation is tied to the "db.username" attribute, so the client can mark
                // that field.
                result.addConstraintViolation(new ConstraintViolation("db.username", "Пользователь с таким именем уже существует"));
            }
        }
        return Future.of(result);
    }

    @Override
    public Future<Void> setSessionMaxInactiveInterval(Integer interval) {
        // Passing false means no session is created; without an existing session the call does
        // nothing.
        HttpSession session = request.getSession(false);
        if (session != null) {
            // The servlet API takes seconds, and zero or a negative value means the session never
            // times out; a null interval fails on unboxing.
            session.setMaxInactiveInterval(interval);
        }
        return Future.empty();
    }

}
