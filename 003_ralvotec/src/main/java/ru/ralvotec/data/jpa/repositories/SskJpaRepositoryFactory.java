/*
 * Spring Data JPA repository factory whose repositories are all backed by SskJpaRepositoryImpl
 * instead of the default base class.
 */
package ru.ralvotec.data.jpa.repositories;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.data.repository.core.RepositoryMetadata;

/**
 * Repository factory that builds every repository on {@link SskJpaRepositoryImpl}.
 */
public class SskJpaRepositoryFactory extends JpaRepositoryFactory {

    public SskJpaRepositoryFactory(EntityManager entityManager) {
        super(entityManager);
    }

    @Override
    protected Class<?> getRepositoryBaseClass(RepositoryMetadata metadata) {
        // The metadata is not consulted, so every repository interface gets the same
        // implementation class.
        return SskJpaRepositoryImpl.class;
    }
}
