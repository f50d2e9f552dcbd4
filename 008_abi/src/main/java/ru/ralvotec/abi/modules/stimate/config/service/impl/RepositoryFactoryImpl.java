/*
 * Builds a map from entity domain type to repository at construction, covering each
 * BaseJpaRepository bean in the context. getRepository is then a plain map lookup that returns
 * null for classes with no entry.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.repository.core.support.DefaultRepositoryMetadata;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.stimate.config.service.RepositoryFactory;

/**
 * Фабрика получения репозиториев
 */
@Service
@Lazy
public class RepositoryFactoryImpl implements RepositoryFactory {

    /**
     * Для логирования
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryFactoryImpl.class);

    /**
     * кеш репозиториев
     */
    private final Map<Class<?>, BaseJpaRepository<?>> repositoryCache = new HashMap<>();

    @Autowired
    public RepositoryFactoryImpl(ApplicationContext ac) {
        ac.getBeansOfType(BaseJpaRepository.class).values().forEach(baseJpaRepository -> {
            // The first interface of the bean's class is taken as the repository interface, and
            // DefaultRepositoryMetadata reads the domain type from its generic arguments.
            DefaultRepositoryMetadata metadata = new DefaultRepositoryMetadata(
                    baseJpaRepository.getClass().getInterfaces()[0]);
            // If two repositories share a domain type, the one put later replaces the earlier.
            repositoryCache.put(metadata.getDomainType(), baseJpaRepository);
            LOGGER.debug("Found repository for {}", metadata.getDomainType().getName());
        });
    }

    @Override
    public <T extends Serializable> BaseJpaRepository<T> getRepository(Class<T> entityClass) {
        // The match is on the exact class, so a subclass of a mapped entity gets null; the cast is
        // unchecked.
        return (BaseJpaRepository<T>) repositoryCache.get(entityClass);
    }
}
