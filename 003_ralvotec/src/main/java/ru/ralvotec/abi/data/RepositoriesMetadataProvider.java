/*
 * Contract for looking up Spring Data repository metadata, and the matching repository beans, for
 * an entity given by class or by fully qualified class name. Each lookup returns either every
 * match or only the first.
 */
package ru.ralvotec.abi.data;

import java.util.List;

import org.springframework.data.repository.core.RepositoryMetadata;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;

public interface RepositoriesMetadataProvider {

    RepositoryMetadata getFirstRepositoryMetadata(Class<?> entityClass);

    RepositoryMetadata getFirstRepositoryMetadata(String entityClassName);

    List<RepositoryMetadata> getRepositoryMetadata(Class<?> entityClass);

    List<RepositoryMetadata> getRepositoryMetadata(String entityClassName);

    <T> BaseJpaRepository<T> getFirstRepository(Class<T> entityClass);

    <T> List<BaseJpaRepository<T>> getRepositories(Class<T> entityClass);
}
