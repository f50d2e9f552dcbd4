/*
 * Spring Data JPA repository for GroupEntity, with only the operations inherited from
 * BaseJpaRepository.
 */
package ru.ralvotec.abi.modules.security.dao;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.security.model.GroupEntity;

public interface GroupRepository extends BaseJpaRepository<GroupEntity> {

}
