/*
 * Spring Data repository for authentication detail records, found by the linked user's id or by a
 * list of types.
 */
package ru.ralvotec.abi.modules.security.dao;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.security.model.UserAuthnDetailsEntity;

public interface UserAuthnDetailsRepository extends BaseJpaRepository<UserAuthnDetailsEntity> {
    
    /**
     * The return type is a single entity, so Spring Data throws when more than one record matches
     * the user id.
     */
    @Query("select d from #{#entityName} d where user.id = :userId")
    UserAuthnDetailsEntity findByUserId(Integer userId);

    List<UserAuthnDetailsEntity> findByTypeIn(List<String> types);

}
