/*
 * Repository for Config rows, whose single-row lookup by module id and parameter id backs
 * ConfigServiceImpl's reads and upserts.
 */
package ru.ralvotec.abi.modules.config.dao;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.config.gwt.shared.model.Config;

public interface ConfigRepository extends BaseJpaRepository<Config> {
    Config findByModuleIdAndParamId(String module, String moduleItem);
}
