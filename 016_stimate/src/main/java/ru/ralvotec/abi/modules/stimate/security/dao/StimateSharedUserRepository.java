/*
 * Repository for shared-user records, found by username, which the authenticator uses for logins
 * that are absent from the connection file.
 */
package ru.ralvotec.abi.modules.stimate.security.dao;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateSharedUserEntity;

public interface StimateSharedUserRepository extends BaseJpaRepository<StimateSharedUserEntity> {
	StimateSharedUserEntity findByUsername(String username);
	
}
