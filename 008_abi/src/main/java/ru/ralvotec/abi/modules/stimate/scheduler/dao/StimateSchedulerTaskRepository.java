/*
 * JPA repository for stored scheduler tasks; findByConfig returns the tasks that belong to one
 * configuration key.
 */
package ru.ralvotec.abi.modules.stimate.scheduler.dao;

import java.util.List;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.stimate.scheduler.model.StimateSchedulerTask;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;

public interface StimateSchedulerTaskRepository extends BaseJpaRepository<StimateSchedulerTask> {

    List<StimateSchedulerTask> findByConfig(StimateConfigKey configKey);

}
