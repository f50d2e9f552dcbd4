/*
 * Runs one scheduled ABL program through Quartz and waits for it to finish. It takes the task,
 * session manager and gateway from the job data map that AblExecuteJobDetails fills. It reuses or
 * creates a session for the task's config and user and registers it with StimateSessionManager. It
 * then starts the program and polls the gateway until the response stops being intermediate.
 * @DisallowConcurrentExecution makes Quartz run at most one instance per job key at a time, so a
 * task never overlaps itself.
 */
package ru.ralvotec.abi.modules.stimate.scheduler;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.abl.AblGateway;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.impl.com.StimateSessionsManager;
import ru.ralvotec.abi.gateway.shared.ResumeRequest;
import ru.ralvotec.abi.modules.stimate.scheduler.model.StimateSchedulerTask;
import ru.ralvotec.common.concurrency.Threads;

/**
 * Job, позволяющий выполнять ABL-программы
 */
@DisallowConcurrentExecution
public class AblExecuteJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(AblExecuteJob.class);

    /**
     * Polling limit in milliseconds: 60000 ms is 60 seconds.
     */
    private static final long TIMEOUT = 60000;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap data = context.getJobDetail().getJobDataMap();
        final StimateSchedulerTask task = (StimateSchedulerTask) data.get("task");
        StimateSessionsManager sessionsManager = (StimateSessionsManager)data.get("sessionsManager");
        String configName = task.getConfig().getName();
        String username = task.getStimateUser().getName();
        // A null from getSession means no session exists yet for this config and user pair, so a
        // new one is created.
        StimateSession session = sessionsManager.getSession(configName, username);
        if(session == null) {
            session = sessionsManager.createSession(configName, username);
        }
        StimateSessionManager.setStimateSession(session);
        try {
            log.debug("Execute ABL-script [{}]", task.getProgram().getName());
            AblGateway ablGateway = (AblGateway) data.get("gateway");
            StimateAsyncResponse<?> response = ablGateway.beginExecute(task.getProgram().getId());
            //Вариант работы с возвращаемым значением по интервальному опросу
            long ts = System.currentTimeMillis();
            while (response.isIntermediateResponse()) {
                // The limit is checked before each sleep, so the real wait can exceed 60 s by one
                // 10 ms sleep plus one resume call. A response that is final at once skips the
                // loop entirely.
                if (System.currentTimeMillis() - ts > TIMEOUT) {
                    throw new RuntimeException("Истекло время ожидания завершения выполнения ABL-скрипта ["+task.getProgram().getName()+"]");
                }
                Threads.sleep(10);
                response = ablGateway.resumeRequest(new ResumeRequest(response.getIntermediateResponse()));
            }
        } finally {
            // Runs whether polling completes or throws, so the session registered above is
            // released in every case.
            StimateSessionManager.release();
        }
    }
}
