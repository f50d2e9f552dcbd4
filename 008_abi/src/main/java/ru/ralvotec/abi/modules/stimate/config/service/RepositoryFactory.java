/*
 * Declares a lookup that returns a BaseJpaRepository typed to the given Serializable entity class.
 */
package ru.ralvotec.abi.modules.stimate.config.service;

import java.io.Serializable;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;

public interface RepositoryFactory {
    <T extends Serializable> BaseJpaRepository<T> getRepository(Class<T> entityClass);

}
