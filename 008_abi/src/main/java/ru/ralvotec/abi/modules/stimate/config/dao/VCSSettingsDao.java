package ru.ralvotec.abi.modules.stimate.config.dao;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.stimate.config.model.VCSSettings;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;

/**
 * Интерфейс доступа к БД для сущности {@link VCSSettings}.
 */
public interface VCSSettingsDao extends BaseJpaRepository<VCSSettings> {

    VCSSettings findOneByConfig(StimateConfigKey config);
}
