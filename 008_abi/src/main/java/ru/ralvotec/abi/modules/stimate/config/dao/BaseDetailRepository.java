package ru.ralvotec.abi.modules.stimate.config.dao;

import java.util.List;

import org.springframework.data.repository.NoRepositoryBean;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;

/**
 * Интерфейс доступа к БД для сущностей, имеющих мастер
 * <p>
 * Предоставляет дополнительные методы по работе с мастер-компонентом
 *
 * @param <T> тип сущности
 */
@NoRepositoryBean
public interface BaseDetailRepository<T> extends BaseJpaRepository<T> {
    /**
     * The method name is resolved by the repository infrastructure into a query on the master's
     * id. A null masterId is passed through to that derived query.
     */
    List<T> findByMasterId(Integer masterId);
}
