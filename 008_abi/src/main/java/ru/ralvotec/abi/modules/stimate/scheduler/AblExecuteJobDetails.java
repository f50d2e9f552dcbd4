/*
 * Builds the Quartz job definition for one scheduler task, keyed by the task id and carrying
 * everything AblExecuteJob reads from its data map.
 */
package ru.ralvotec.abi.modules.stimate.scheduler;

import org.quartz.JobKey;
import org.quartz.impl.JobDetailImpl;

import ru.ralvotec.abi.gateway.abl.AblGateway;
import ru.ralvotec.abi.gateway.impl.com.StimateSessionsManager;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.modules.stimate.scheduler.model.StimateSchedulerTask;

/**
 * {@link JobDetailImpl} для ABL-скриптов
 */
public class AblExecuteJobDetails extends JobDetailImpl {

    private static final long serialVersionUID = 1L;

    public AblExecuteJobDetails(StimateSchedulerTask task, AblGateway gateway, SecurityGateway securityGateway, StimateSessionsManager sessionsManager) {
        // Task id 42 gives the key stimate.abl.42 in group stimate.abl, so each task maps to
        // exactly one job.
        setKey(new JobKey(StimateSchedulerConstants.JOB_PREFIX + task.getId(), StimateSchedulerConstants.JOBS_GROUP));
        setDescription("Execute ABL-script [" + task.getProgram().getName() + "]");
        setJobClass(AblExecuteJob.class);
        // Durable, so Quartz keeps the job stored even when no trigger points at it.
        setDurability(true);
        // AblExecuteJob reads these entries back by the exact string keys, so renaming a key here
        // breaks the job.
        getJobDataMap().put("task", task);
        getJobDataMap().put("gateway", gateway);
        getJobDataMap().put("securityGateway", securityGateway);
        getJobDataMap().put("sessionsManager", sessionsManager);
    }
}
