/*
 * GWT client REST contract for scheduler tasks under dao/stimate/scheduler/tasks. It covers
 * listing users, programs and tasks, saving and deleting tasks, starting and stopping one task or
 * all, help text and statuses. Each call returns a Future and is guarded by a stimate.scheduler
 * permission code.
 */
package ru.ralvotec.abi.modules.stimate.scheduler.gwt.client.rest;

import com.google.gwt.core.shared.GWT;

import java.util.List;
import java.util.Set;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.modules.security.authz.annotations.RequiresAnyPermission;
import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermissions;
import ru.ralvotec.abi.modules.stimate.scheduler.StimateSchedulerConstants;
import ru.ralvotec.abi.modules.stimate.scheduler.dto.TaskDTO;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Delete;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("dao/stimate/scheduler/tasks")
public interface StimateSchedulerRest extends FutureRestService {

    /**
     * GWT.create builds the proxy only in client code; on the server the constant is null, so it
     * must not be used there.
     */
    StimateSchedulerRest $ = GWT.isClient() ? GWT.create(StimateSchedulerRest.class) : null;


    @RequiresPermissions(StimateSchedulerConstants.MODULE_ID + ":r")
    @Get("stimateUsers")
    Future<List<NamedModel>> getStimateUsers();

    @RequiresPermissions(StimateSchedulerConstants.MODULE_ID + ":r")
    @Get("programs")
    Future<List<NamedModel>> getStimatePrograms();

    @RequiresPermissions(StimateSchedulerConstants.MODULE_ID + ":r")
    @Get("list")
    Future<List<TaskDTO>> getTasks();

    /**
     * Either the c or the u permission is enough to call save, while every other endpoint requires
     * one specific code.
     */
    @RequiresAnyPermission({StimateSchedulerConstants.MODULE_ID + ":c", StimateSchedulerConstants.MODULE_ID + ":u"})
    @Post("save")
    Future<TaskDTO> save(@RequestBody TaskDTO dto);

    /**
     * The id in the path picks the task to delete; for example, DELETE …/tasks/7 deletes task 7.
     */
    @RequiresPermissions(StimateSchedulerConstants.MODULE_ID + ":d")
    @Delete("{id}")
    Future<Void> delete(@PathVariable Integer id);

    /**
     * Starting all tasks or one task needs startTasks; stopping needs stopTasks.
     */
    @RequiresPermissions(StimateSchedulerConstants.MODULE_ID + ":startTasks")
    @Get("startAll")
    Future<Void> startAll();

    @RequiresPermissions(StimateSchedulerConstants.MODULE_ID + ":stopTasks")
    @Get("stopAll")
    Future<Void> stopAll();

    /**
     * GET …/tasks/7/start targets only the task with id 7.
     */
    @RequiresPermissions(StimateSchedulerConstants.MODULE_ID + ":startTasks")
    @Get("{id}/start")
    Future<Void> start(@PathVariable Integer id);

    @RequiresPermissions(StimateSchedulerConstants.MODULE_ID + ":stopTasks")
    @Get("{id}/stop")
    Future<Void> stop(@PathVariable Integer id);

    @RequiresPermissions(StimateSchedulerConstants.MODULE_ID + ":r")
    @Get("help")
    Future<String> getHelp();

    @RequiresPermissions(StimateSchedulerConstants.MODULE_ID + ":r")
    @Get("statuses")
    Future<Set<Integer>> getActiveTasks();
}
