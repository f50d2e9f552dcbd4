package ru.ralvotec.abi.modules.stimate.config.dao;

import ru.ralvotec.abi.data.annotations.NoDefaultRepository;
import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Interface;

/**
 * Интерфейс доступа к БД конфигурации для сущности {@link Interface}: только в репозиториях
 * конфигуратора (stimateConfigEmf), не в основной БД.
 */
@NoDefaultRepository
public interface InterfaceRepository extends BaseJpaRepository<Interface> {
}
