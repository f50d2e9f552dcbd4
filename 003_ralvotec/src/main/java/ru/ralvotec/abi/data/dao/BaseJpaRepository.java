/*
 * Generic repository for Integer-keyed entities that adds bulk JPQL deletes by one id, by an array
 * of ids or by a collection of ids, each returning the number of rows deleted.
 */
package ru.ralvotec.abi.data.dao;

import java.util.Collection;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

import ru.ralvotec.data.jpa.repositories.SskJpaRepository;

public interface BaseJpaRepository<T> extends SskJpaRepository<T, Integer> {
    /**
     * Runs directly in the database, skipping cascades and entity listeners.
     */
    @Modifying
    @Query("delete from #{#entityName} e where e.id = :id")
    int directDelete(Integer id);

    @Modifying
    @Query("delete from #{#entityName} e where e.id in :ids")
    int directDelete(Integer[] ids);

    @Modifying
    @Query("delete from #{#entityName} e where e.id in :ids")
    int directDelete(Collection<Integer> ids);
}
