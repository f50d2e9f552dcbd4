/*
 * Builds Stimate deny permissions and the per-session Stimate context for the current user.
 * getRevokedPermissions fetches rights from SecurityGateway for the user's group and for the user,
 * merges them into one set, and expands each right into deny permissions through
 * toRevokedPermissions. getUserContext reads the authentication details and security context held
 * by ServerSecurityService, preferring request parameters and falling back to user attributes.
 */
package ru.ralvotec.abi.modules.stimate.security.services.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.SecurityObjectRights;
import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.stimate.security.StimateUserContext;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.abi.modules.stimate.security.shared.StimatePermissions;
import ru.ralvotec.common.shared.util.Bits;

/**
 * Сервис безопасности Стимате
 *
 *
 */
@Service
public class StimateSecurityServiceImpl implements StimateSecurityService {

    private final SecurityGateway securityGateway;
    private final ServerSecurityService securityService;

    @Autowired
    public StimateSecurityServiceImpl(SecurityGateway securityGateway, ServerSecurityService securityService) {
        this.securityGateway = securityGateway;
        this.securityService = securityService;
    }

    @Override
    public Collection<WildcardPermission> getRevokedPermissions(WorkspaceUserDetails userDetails) {
        // Starts empty, so a user with no stimate.groupName attribute, or a group whose lookup
        // returns null, contributes only personal rights.
        Set<SecurityObjectRights> groupAllRights = Collections.emptySet();
        String groupName = userDetails.getAttribute("stimate.groupName");
        if (groupName != null) {
            SecurityObjectRights[] groupRightsArray = securityGateway.getUserAllRights(groupName);
            if (groupRightsArray != null) {
                groupAllRights = Sets.newHashSet(groupRightsArray);
            }
        }

        Set<SecurityObjectRights> userAllRights = new HashSet<>();
        // The user's own rights are looked up by the stimate.russName attribute; a null array
        // leaves the set empty.
        SecurityObjectRights[] userAllRightsArray = securityGateway.getUserAllRights(userDetails.getAttribute("stimate.russName"));
        if (userAllRightsArray != null) {
            userAllRights = Sets.newHashSet(userAllRightsArray);
        }

        // убираем из прав группы те, что уже есть у пользователя
        groupAllRights.removeIf(userAllRights::contains);

        // объединяем права пользователя с оставшимися правами группы
        userAllRights.addAll(groupAllRights);

        // After the merge, entries that SecurityObjectRights.equals treats as equal appear once,
        // so a right held by both user and group yields one set of denials. List order follows
        // HashSet iteration and is not guaranteed.
        List<WildcardPermission> result = new ArrayList<>();
        if (userAllRights != null) {
            userAllRights.stream()
                    .map(this::toRevokedPermissions)
                    .forEach(result::addAll);
        }
        return result;
    }

    @Override
    public StimateUserContext getUserContext() {
        // Without authentication details there is no Stimate session to describe, so null is
        // returned and callers must handle it.
        WorkspaceWebAuthenticationDetails authnDetails = securityService.getAuthnDetails();
        if (authnDetails == null) {
            return null;
        }
        // Reached only when authentication details exist; the security context is read without a
        // null check, so it must be present here.
        WorkspaceUserDetails userDetails = securityService.getSecurityContext().getDetails();
        // For configName and workplace, a non-empty request parameter wins; a null or empty one
        // falls back to the user attribute with the same key, which may itself be null.
        String configName = authnDetails.getParameter("stimate.configName");
        if (Strings.isNullOrEmpty(configName)) {
            configName = userDetails.getAttribute("stimate.configName");
        }
        String workplaceName = authnDetails.getParameter("stimate.workplace");
        if (Strings.isNullOrEmpty(workplaceName)) {
            workplaceName = userDetails.getAttribute("stimate.workplace");
        }
        // configId comes first from the user details attached to the authentication details, not
        // from a request parameter.
        String configId = authnDetails.getUserDetails().getAttribute("stimate.configId");
        if (Strings.isNullOrEmpty(configId)) {
            configId = userDetails.getAttribute("stimate.configId");
        }

        return new StimateUserContext(configName, workplaceName, configId);
    }

    // для каждого сброшенного бита прав добавляет запрет на соответствующее действие
    private List<WildcardPermission> toRevokedPermissions(SecurityObjectRights sor) {
        // Tests run in the order delete (4), create (1), update (2), read (8), which is the order
        // the denials appear, each built from the object's type and reference, so one right gives
        // at most four. Example: if Bits reports only 1 and 2 as off, the list holds a create and
        // an update denial for that object.
        List<WildcardPermission> result = new ArrayList<>();
        if (Bits.isOff(sor.getRights(), 4)) {
            result.add(new WildcardPermission(StimatePermissions.delete(sor.getObjType(), sor.getObjRef())));
        }
        if (Bits.isOff(sor.getRights(), 1)) {
            result.add(new WildcardPermission(StimatePermissions.create(sor.getObjType(), sor.getObjRef())));
        }
        if (Bits.isOff(sor.getRights(), 2)) {
            result.add(new WildcardPermission(StimatePermissions.update(sor.getObjType(), sor.getObjRef())));
        }
        if (Bits.isOff(sor.getRights(), 8)) {
            result.add(new WildcardPermission(StimatePermissions.read(sor.getObjType(), sor.getObjRef())));
        }
        return result;
    }
}
