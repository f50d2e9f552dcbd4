/*
 * Adds data from database login records to a list of users. It loads every record once into a map
 * keyed by the id as text. Then, for each user that has a "db" id, it copies the matching record's
 * fields into that UserInfo and returns the same list.
 */
package ru.ralvotec.abi.modules.security.extensions;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ralvotec.abi.modules.security.dao.DbUserDetailsRepository;
import ru.ralvotec.abi.modules.security.mappers.UserMappers;
import ru.ralvotec.abi.modules.security.model.DbUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.workspace.extensions.ListTransformExtension;

public class DbUsersListExtension implements ListTransformExtension<UserInfo, UserInfo> {

    private final DbUserDetailsRepository dbUsersRepository;

    public DbUsersListExtension(DbUserDetailsRepository dbUsersRepository) {
        this.dbUsersRepository = dbUsersRepository;
    }

    @Override
    public List<UserInfo> transform(List<UserInfo> list) {
        // Collectors.toMap throws IllegalStateException if two records have the same id string.
        Map<String, DbUserAuthnDetailsEntity> usersMap = dbUsersRepository.findAll().stream()
                .collect(Collectors.toMap(entity -> entity.getId().toString(), Function.identity()));
        for (UserInfo userInfo : list) {
            String id = userInfo.getId(DbSecurityConstants.PROVIDER_TYPE);
            // Users without a "db" id are left untouched.
            if (id == null)
                continue;
            // This is null when no loaded record has this id, and mapToUserInfo then receives
            // null.
            DbUserAuthnDetailsEntity dbUserDetails = usersMap.get(id);
            UserMappers.mapToUserInfo(dbUserDetails, userInfo);
        }
        return list;
    }

}
