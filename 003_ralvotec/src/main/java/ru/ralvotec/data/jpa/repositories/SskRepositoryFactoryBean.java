/*
 * Spring Data factory bean that replaces the default JPA repository factory with an
 * SskJpaRepositoryFactory built on the same EntityManager.
 */
package ru.ralvotec.data.jpa.repositories;

import java.io.Serializable;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;

public class SskRepositoryFactoryBean<R extends JpaRepository<T,I>,T,I extends Serializable> extends JpaRepositoryFactoryBean<R, T, I> {

    public SskRepositoryFactoryBean(Class<? extends R> repositoryInterface) {
        super(repositoryInterface);
    }

    @Override
    protected RepositoryFactorySupport createRepositoryFactory(EntityManager entityManager) {
        // Called by the superclass with the EntityManager it was configured with.
        return new SskJpaRepositoryFactory(entityManager);
    }
}
