/*
 * Keeps Quartz jobs in step with stored tasks: each task becomes an AblExecuteJobDetails job with
 * a cron trigger named "stimate.abl." plus the task id in the group "stimate.abl". Existence
 * checks and deletions build the JobKey the same way, so they only find jobs whose key
 * AblExecuteJobDetails forms identically. Each context refresh clears the scheduler and schedules
 * every enabled task again, and shutdown clears it and closes all sessions. Scheduler and
 * cron-parse failures are rethrown as StimateSchedulerException with a Russian message.
 */
package ru.ralvotec.abi.modules.stimate.scheduler.services;

import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.abl.AblGateway;
import ru.ralvotec.abi.gateway.impl.com.StimateSessionsManager;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.modules.stimate.scheduler.AblExecuteJobDetails;
import ru.ralvotec.abi.modules.stimate.scheduler.StimateSchedulerException;
import ru.ralvotec.abi.modules.stimate.scheduler.dao.StimateSchedulerTaskRepository;
import ru.ralvotec.abi.modules.stimate.scheduler.model.StimateSchedulerTask;

@Service
public class StimateSchedulerService {
    private static final Logger log = LoggerFactory.getLogger(StimateSchedulerService.class);

    /**
     * Selects the Scheduler bean qualified as stimateScheduler.
     */
    @Autowired
    @Qualifier("stimateScheduler")
    private Scheduler scheduler;
    @Autowired
    private StimateSchedulerTaskRepository repo;
    @Autowired
    private AblGateway ablGateway;
    @Autowired
    private SecurityGateway securityGateway;
    @Autowired
    private StimateSessionsManager stimateSessionsManager;

    public void startAllTasks() {
        // Covers tasks of all configurations, but only those with the enabled flag set.
        repo.findAll().stream().filter(StimateSchedulerTask::isEnabled).forEach(this::addTask);
    }

    public void addTask(StimateSchedulerTask task) {
        AblExecuteJobDetails jobDetail = new AblExecuteJobDetails(task, ablGateway, securityGateway, stimateSessionsManager);
        try {
            // Quartz refuses a job whose key already exists, and that SchedulerException is
            // wrapped below; start therefore checks existence before calling this.
            scheduler.scheduleJob(jobDetail, createTrigger(task, jobDetail));
        } catch (SchedulerException | ParseException e) {
            // An invalid cron expression in the task settings reaches here as ParseException.
            throw new StimateSchedulerException("Ошибка при запуске задания [" + task.getDescription() + "]", e);
        }
    }

    public void removeTask(Integer id) {
        try {
            // Deleting the job also removes its triggers; an unknown id is silently ignored.
            scheduler.deleteJob(new JobKey("stimate.abl." + id, "stimate.abl"));
        } catch (SchedulerException e) {
            throw new StimateSchedulerException("Ошибка при удалении задачи из планировщика", e);
        }
    }

    public void stopAllTasks() {
        log.debug("Stoping all scheduled tasks...");
        try {
            // clear removes all jobs and triggers of this scheduler, not only those in the
            // stimate.abl group.
            scheduler.clear();
        } catch (SchedulerException e) {
            throw new StimateSchedulerException("Ошибка при остановке всех заданий планировщика", e);
        }
    }

    private Trigger createTrigger(StimateSchedulerTask task, AblExecuteJobDetails jobDetail) throws ParseException {
        CronTriggerImpl cti = new CronTriggerImpl();
        // The trigger is named like the job key, "stimate.abl." plus the task id, for example
        // "stimate.abl.7" for task 7.
        cti.setName("stimate.abl." + task.getId());
        cti.setGroup("stimate.abl");
        cti.setJobKey(jobDetail.getKey());
        // The task settings are read as a Quartz cron expression, for example "0 0 2 * * ?" fires
        // daily at 02:00.
        cti.setCronExpression(task.getSettings());
        // The task's program must be set, otherwise building the description throws
        // NullPointerException.
        cti.setDescription("Execute ABL-script [" + task.getProgram().getName() + "]");
        return cti;
    }

    @PreDestroy
    private void preDestroy() throws SchedulerException {
        scheduler.clear();
        stimateSessionsManager.closeAll();
    }

    @EventListener
    private void contextRefreshed(ContextRefreshedEvent event) throws SchedulerException, ParseException {
        // Clearing first keeps a repeated refresh event from tripping over jobs that are already
        // scheduled when every task is added again.
        scheduler.clear();
        startAllTasks();
    }

    public Set<Integer> getActiveTasks(List<StimateSchedulerTask> tasks) {
        Set<Integer> result = new HashSet<>();
        try {
            for (StimateSchedulerTask task : tasks) {
                // A task counts as active only while its job is registered; an empty task list
                // yields an empty set.
                if (scheduler.checkExists(new JobKey("stimate.abl." + task.getId(), "stimate.abl"))) {
                    result.add(task.getId());
                }
            }
            return result;
        } catch (SchedulerException e) {
            log.warn("Error while checking job registration", e);
            throw new StimateSchedulerException("Ошибка при опросе статусов задач", e);
        }
    }

    public void start(StimateSchedulerTask task) {
        try {
            JobKey jobKey = new JobKey("stimate.abl." + task.getId(), "stimate.abl");
            // An already registered job is left untouched, which makes repeated starts harmless.
            if (!scheduler.checkExists(jobKey)) {
                addTask(task);
            }
        } catch (SchedulerException e) {
            log.warn("Error while starting job", e);
            throw new StimateSchedulerException("Ошибка при запуске задания [" + task.getDescription() + "]", e);
        }
    }

    public void stop(Integer id) {
        try {
            JobKey jobKey = new JobKey("stimate.abl." + id, "stimate.abl");
            // An id with no registered job is a no-op rather than an error.
            if (scheduler.checkExists(jobKey)) {
                scheduler.deleteJob(jobKey);
            }
        } catch (SchedulerException e) {
            log.warn("Error while stopping job", e);
            throw new StimateSchedulerException("Ошибка при остановке задания с идентификатором [" + id + "]", e);
        }
    }

}
