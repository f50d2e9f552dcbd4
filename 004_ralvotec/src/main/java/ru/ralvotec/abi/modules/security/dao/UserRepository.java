/*
 * Spring Data repository for users, with case-insensitive lookups by email or by name, both
 * returning lists.
 */
package ru.ralvotec.abi.modules.security.dao;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.security.model.UserEntity;

public interface UserRepository extends BaseJpaRepository<UserEntity> {

    List<UserEntity> findByEmailIgnoreCase(String mail);
    
    List<UserEntity> findByNameIgnoreCase(String name);

	/**
	 * Both sides are lower-cased and the text is used as the pattern exactly as given, so callers
	 * add the wildcards: "%ann%" matches any name or email containing "Ann".
	 */
	@Query("select e from #{#entityName} e where lower(e.name) like lower(:text) or lower(e.email) like lower(:text)")
    List<UserEntity> findLike(String text);

}
