package ru.ralvotec.abi.modules.stimate.security.services;

import java.util.Collection;

import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.stimate.security.StimateUserContext;

/**
 * Сервис безопасности Стимате
 *
 */
public interface StimateSecurityService {

    /**
     * Получает список отозванных прав пользователя с учетом прав его группы.
     * Для каждого сброшенного бита в rights добавляется запрет на
     * соответствующее действие.
     */
    public Collection<WildcardPermission> getRevokedPermissions(WorkspaceUserDetails userDetails);

    /**
     * Служебные данные сессии пользователя Стимате
     */
    public StimateUserContext getUserContext();
}
