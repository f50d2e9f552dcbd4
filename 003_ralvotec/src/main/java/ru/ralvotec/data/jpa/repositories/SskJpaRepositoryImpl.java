/*
 * Implements the repository contract on top of QuerydslJpaRepository and keeps its own reference
 * to the EntityManager for the flush and refresh calls. The single-id finders and deletes delegate
 * to the inherited Optional-based and ById methods.
 */
package ru.ralvotec.data.jpa.repositories;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.QuerydslJpaRepository;
import org.springframework.data.querydsl.EntityPathResolver;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

public class SskJpaRepositoryImpl<T, ID extends Serializable>
        extends QuerydslJpaRepository<T, ID>
        implements SskJpaRepository<T, ID> {
    /**
     * The same EntityManager given to the superclass, assigned by both constructors.
     */
    private EntityManager em;

    public SskJpaRepositoryImpl(JpaEntityInformation<T, ID> entityInformation,
                                EntityManager entityManager) {
        super(entityInformation, entityManager);
        em = entityManager;
    }

    public SskJpaRepositoryImpl(JpaEntityInformation<T, ID> entityInformation,
                                EntityManager entityManager, EntityPathResolver resolver) {
        super(entityInformation, entityManager, resolver);
        em = entityManager;
    }

    @Override
    @Transactional
    public void delete(ID[] ids) {
        Assert.notNull(ids, "The given ids must not be null!");

        // The array is wrapped as a list view so the whole batch runs through the list overload
        // inside this method's transaction.
        delete(Arrays.asList(ids));
    }

    @Override
    @Transactional
    public void delete(List<ID> ids) {
        Assert.notNull(ids, "The given ids must not be null!");

        // Only ids that match a row come back, so unknown ids are skipped. Each found entity is
        // then removed one by one, and an empty list deletes nothing.
        final List<T> entities = findAllById(ids);
        for (T entity : entities) {
            delete(entity);
        }
    }

    @Override
    @Transactional
    public <S extends T> S saveAndRefresh(S entity) {
        S result = save(entity);
        // Refresh reloads state from the database, such as generated or default column values; the
        // save is flushed first so the pending changes are written before they are read back.
        em.flush();
        em.refresh(result);
        return result;
    }

    @Override
    @Transactional
    public <S extends T> S saveFlushAndRefresh(S entity) {
        // saveAndFlush has already written the pending changes, so refresh can follow without a
        // separate flush.
        S result = saveAndFlush(entity);
        em.refresh(result);
        return result;
    }

    @Override
    public T findOne(ID id) {
        // Returns null instead of an empty Optional when no entity has this id.
        return findById(id).orElse(null);
    }

    @Override
    public void delete(ID id) {
        deleteById(id);
    }

    @Override
    public List<T> findAll(Iterable<ID> ids) {
        return findAllById(ids);
    }
}
