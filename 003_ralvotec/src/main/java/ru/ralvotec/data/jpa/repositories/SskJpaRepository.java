/*
 * Declares a base repository contract that adds Querydsl lookups returning lists, single-id
 * finders and deletes, and save methods that reload the entity from the database.
 */
package ru.ralvotec.data.jpa.repositories;

import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface SskJpaRepository<T, ID extends Serializable> extends JpaRepository<T, ID>, QuerydslPredicateExecutor<T> {

    /**
     * Narrows the inherited Iterable result to a List, as does the ordered overload below.
     */
    @Override
    List<T> findAll(Predicate predicate);

    @Override
    List<T> findAll(Predicate predicate, OrderSpecifier<?>... orders);

    T findOne(ID id);

    List<T> findAll(Iterable<ID> ids);

    void delete(ID[] ids);

    void delete(List<ID> ids);

    void delete(ID id);

    <S extends T> S saveAndRefresh(S entity);

    <S extends T> S saveFlushAndRefresh(S entity);

}
