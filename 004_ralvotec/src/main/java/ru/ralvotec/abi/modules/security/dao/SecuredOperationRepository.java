/*
 * Spring Data repository for secured operations, found by the pair of resource class and operation
 * name.
 */
package ru.ralvotec.abi.modules.security.dao;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.security.model.SecuredOperationEntity;

public interface SecuredOperationRepository extends BaseJpaRepository<SecuredOperationEntity> {

	SecuredOperationEntity findByResourceClassAndOperation(String resourceClass, String operation);

}
