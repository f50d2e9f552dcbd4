/*
 * Generic base for entity services that delegate to a repository supplied by a subclass and wrap
 * every result in a Future. The class carries TransactionalReadOnly, while save and delete carry
 * Transactional. save cleans Hibernate collections on the entity, saves and flushes, replaces JPA
 * proxies on the result, then detaches it and clears the persistence context before returning it.
 * The eager finders make the same repository calls as the plain ones and differ only by the
 * CleanJpaProxies annotation with cascade loading.
 */
package ru.ralvotec.abi.common.gwt.server.rpc;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.transaction.annotation.Transactional;

import ru.ralvotec.abi.common.gwt.client.rpc.JpaRepositoryRest;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.data.jpa.HibernateCollectionsCleaner;
import ru.ralvotec.data.jpa.deproxifier.JpaProxyReplacer;
import ru.ralvotec.data.jpa.deproxifier.annotations.CleanJpaProxies;
import ru.ralvotec.data.jpa.repositories.SskJpaRepository;
import ru.ralvotec.data.spring.TransactionalReadOnly;

@TransactionalReadOnly
public abstract class JpaRepositoryRestImpl<T> implements JpaRepositoryRest<T> {

    private HibernateCollectionsCleaner hibernateCollectionsCleaner = new HibernateCollectionsCleaner();

    @PersistenceContext
    private EntityManager em;

    /**
     * Every method here delegates to this repository, and ids are always Integer.
     */
    protected abstract SskJpaRepository<T, Integer> getRepository();

    @Transactional
    @Override
    public Future<T> save(T entity) {
        if (entity != null) {
            hibernateCollectionsCleaner.clean(entity);
        }

        // Reassigned because saveAndFlush returns the saved instance, and proxy replacement and
        // detaching must act on that instance.
        entity = getRepository().saveAndFlush(entity);

        JpaProxyReplacer jpaProxyReplacer = new JpaProxyReplacer();
        entity = (T) jpaProxyReplacer.doReplace(entity);

        // Detaching and then clearing the EntityManager leaves nothing managed, so later changes
        // to the returned object are not tracked by JPA.
        em.detach(entity);
        em.clear();

        return Future.of(entity);
    }

    @Override
    public Future<List<T>> findAll() {
        return Future.of(getRepository().findAll());
    }

    @Override
    @CleanJpaProxies(cascadeLoading = true)
    public Future<List<T>> findAllEager() {
        // Uses the same repository call as findAll; dependencies are loaded through the annotation.
        return Future.of(getRepository().findAll());
    }

    @Override
    public Future<T> findOne(Integer id) {
        return Future.of(getRepository().findOne(id));
    }

    /**
     * Same lookup as findOne; only the annotation adds the dependency loading.
     */
    @Override
    @CleanJpaProxies(cascadeLoading = true)
    public Future<T> findOneWithDependencies(Integer id) {
        return Future.of(getRepository().findOne(id));
    }

    @Transactional
    @Override
    public Future<Void> delete(Integer id) {
        getRepository().delete(id);
        return Future.empty();
    }

}
