/*
 * Spring Data JPA repository for PermissionAssociationEntity; it adds no queries to those
 * inherited from BaseJpaRepository.
 */
package ru.ralvotec.abi.modules.security.dao;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.security.model.PermissionAssociationEntity;

public interface  PermissionAssociationRepository extends BaseJpaRepository<PermissionAssociationEntity> {

}
