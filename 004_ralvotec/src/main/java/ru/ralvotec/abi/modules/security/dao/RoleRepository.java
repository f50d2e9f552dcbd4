/*
 * Spring Data repository for roles, with queries derived from method names: by name, by one type,
 * by several types, or by the auto-assignable flag.
 */
package ru.ralvotec.abi.modules.security.dao;

import java.util.List;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.security.model.RoleEntity;
import ru.ralvotec.abi.modules.security.model.RoleType;

public interface RoleRepository extends BaseJpaRepository<RoleEntity> {

    RoleEntity findByName(String name);

    List<RoleEntity> findByRoleType(RoleType roleType);

    /**
     * The varargs become an IN list, so (Super, Readonly) returns roles of either type.
     */
    List<RoleEntity> findByRoleTypeIn(RoleType... types);

    List<RoleEntity> findByAutoAssignable(boolean autoAssignable);

}
