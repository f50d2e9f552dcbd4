package ru.ralvotec.abi.modules.stimate.scheduler;

public class StimateSchedulerConstants {

    /**
     * Shared by the server and client modules, and used as the prefix of every permission code.
     */
    public static final String MODULE_ID = "stimate.scheduler";

    /**
     * Префикс для имени задачи
     */
    public static final String JOB_PREFIX = "stimate.abl.";

    /**
     * Группа для ABL-задач
     */
    public static final String JOBS_GROUP = "stimate.abl";

}
