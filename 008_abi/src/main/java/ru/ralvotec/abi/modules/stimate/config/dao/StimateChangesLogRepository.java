package ru.ralvotec.abi.modules.stimate.config.dao;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.StimateChangesLog;

/**
 * Интерфейс доступа к БД.
 */
public interface StimateChangesLogRepository extends BaseJpaRepository<StimateChangesLog>,
        StimateChangesLogRepositoryCustom {
}
