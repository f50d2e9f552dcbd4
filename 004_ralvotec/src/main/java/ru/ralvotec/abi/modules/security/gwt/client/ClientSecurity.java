/*
 * Client-side singleton that holds the current user's security context and answers permission and
 * object-access questions from it. init replaces the context loaded from the server; until then a
 * default context is used. Superusers pass every permission check. Other users' permissions are
 * judged by an affirmative decision manager built from the user's granted and revoked permissions.
 * Its voters are the IOC PermissionVoter beans plus GrantedPermissionVoter, collected on first use
 * and then cached. Object checks query all IOC ObjectAccessChecker beans on every call.
 */
package ru.ralvotec.abi.modules.security.gwt.client;

import com.google.gwt.user.client.Window;

import java.util.ArrayList;
import java.util.List;

import org.jboss.errai.ioc.client.container.IOC;
import org.jboss.errai.ioc.client.container.SyncBeanDef;

import ru.ralvotec.abi.modules.security.authz.AccessDeniedException;
import ru.ralvotec.abi.modules.security.authz.AffirmativeAccessDecisionManager;
import ru.ralvotec.abi.modules.security.authz.GrantedPermissionVoter;
import ru.ralvotec.abi.modules.security.authz.PermissionEvaluationContext;
import ru.ralvotec.abi.modules.security.authz.PermissionVoter;
import ru.ralvotec.abi.modules.security.context.SecurityContext;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.gwt.client.views.account.assign.UserAccountAssignmentManager;
import ru.ralvotec.abi.modules.security.shared.ObjectAccessChecker;
import ru.ralvotec.abi.modules.security.shared.ObjectAccessCheckerComposite;
import ru.ralvotec.abi.modules.security.shared.SecurityService;

/**
 * Клиентский сервис безопасности: контекст пользователя, загруженный с сервера при старте
 * ({@link #init(SecurityContext)}), проверки разрешений по нему (голосующие {@link PermissionVoter} из IOC и
 * {@link GrantedPermissionVoter}), проверки доступа к объектам ({@link ObjectAccessChecker} из IOC) и выход.
 */
public class ClientSecurity implements SecurityService {

    private static final ClientSecurity INSTANCE = new ClientSecurity();

    /**
     * Non-null from the start, so calls made before init read a default context instead of failing
     * on null.
     */
    private SecurityContext securityContext = new SecurityContext();

    private AffirmativeAccessDecisionManager accessDecisionManager;

    public static ClientSecurity get() {
        return INSTANCE;
    }

    private ClientSecurity() {
    }

    public void init(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    @Override
    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    @Override
    public boolean isAuthenticated() {
        // A null or negative user id counts as anonymous: an id of 0 is authenticated, and -1 is
        // not.
        return securityContext.getUserId() != null && securityContext.getUserId() >= 0;
    }

    @Override
    public boolean isAnonymous() {
        return !isAuthenticated();
    }

    @Override
    public boolean isSuperUser() {
        return securityContext.isSuperUser();
    }

    @Override
    public boolean isReadonlyUser() {
        return securityContext.isReadonlyUser();
    }

    @Override
    public void assertAnyPermission(String... permissions) throws AccessDeniedException {
        if (!hasAnyPermission(permissions)) {
            throw new AccessDeniedException("Недостаточно прав");
        }
    }

    @Override
    public void assertPermissions(String... permissions) throws AccessDeniedException {
        if (!hasPermissions(permissions)) {
            throw new AccessDeniedException("Недостаточно прав");
        }
    }

    @Override
    public boolean hasAnyPermission(String... permissions) {
        // Superusers pass before any voter runs.
        if (isSuperUser()) {
            return true;
        }
        for (String permission : permissions) {
            if (isGranted(permission)) {
                return true;
            }
        }
        // An empty argument list also ends here, giving false.
        return false;
    }

    @Override
    public boolean hasPermissions(String... permissions) {
        if (isSuperUser()) {
            return true;
        }
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                return false;
            }
        }
        // An empty argument list gives true, since no permission failed.
        return true;
    }

    @Override
    public boolean isAccessible(Object object) {
        // Checkers are looked up afresh on each call, unlike the voters, which are cached.
        List<ObjectAccessChecker> checkers = new ArrayList<>();
        for (SyncBeanDef<ObjectAccessChecker> bean : IOC.getBeanManager().lookupBeans(ObjectAccessChecker.class)) {
            checkers.add(bean.getInstance());
        }
        return new ObjectAccessCheckerComposite(checkers).isAccessible(object);
    }

    /**
     * Выход с перезагрузкой страницы: сервер перенаправит на форму входа.
     */
    public void logout() {
        logout(null);
    }

    /**
     * Выход с переходом на указанный адрес.
     */
    public void logout(String url) {
        // Reload or redirect happens only after the server logout succeeds; if the call fails,
        // this code does not change the page.
        SecurityRest.$.logout().mask("Выход из системы").successEmpty(() -> {
            if (url == null) {
                Window.Location.reload();
            } else {
                Window.Location.assign(url);
            }
        });
    }

    /**
     * Связывание внешней учетной записи текущего пользователя с учетной записью приложения.
     */
    public void startUserAssignmentProcess(Runnable completeCallback) {
        // Reads the user details without a null check, so this needs a context that already has
        // user details.
        new UserAccountAssignmentManager(securityContext.getDetails().isUseInteractiveAccountLinkage())
                .startAssignmentProcess(completeCallback);
    }

    private boolean isGranted(String permission) {
        WorkspaceUserDetails details = securityContext.getDetails();
        // Without user details every permission is denied; superusers never reach this method.
        if (details == null) {
            return false;
        }
        PermissionEvaluationContext ctx = new PermissionEvaluationContext(details.getPermissions(),
                details.getRevokedPermissions());
        return getAccessDecisionManager().granted(ctx, permission);
    }

    private AffirmativeAccessDecisionManager getAccessDecisionManager() {
        // Built once; IOC beans that appear after the first check are not picked up.
        if (accessDecisionManager == null) {
            List<PermissionVoter> voters = new ArrayList<>();
            for (SyncBeanDef<PermissionVoter> bean : IOC.getBeanManager().lookupBeans(PermissionVoter.class)) {
                voters.add(bean.getInstance());
            }
            // Appended after the IOC voters, so the manager always has at least this voter even
            // when IOC supplies none.
            voters.add(new GrantedPermissionVoter());
            accessDecisionManager = new AffirmativeAccessDecisionManager(voters);
        }
        return accessDecisionManager;
    }
}
