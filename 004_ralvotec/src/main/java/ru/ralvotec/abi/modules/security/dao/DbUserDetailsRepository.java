/*
 * Spring Data repository for login records stored in the database, found by username with exact or
 * case-insensitive matching.
 */
package ru.ralvotec.abi.modules.security.dao;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.security.model.DbUserAuthnDetailsEntity;

public interface DbUserDetailsRepository extends BaseJpaRepository<DbUserAuthnDetailsEntity> {

    DbUserAuthnDetailsEntity findByUsername(String username);

    /**
     * This bulk update by id needs a transaction and bypasses the persistence context, so entities
     * that are already loaded keep the old password.
     */
    @Modifying
    @Query("update #{#entityName} e set password = :pwd where e.id = :userId")
    void setPassword(Integer userId, String pwd);

	DbUserAuthnDetailsEntity findByUsernameIgnoreCase(String name);

}
