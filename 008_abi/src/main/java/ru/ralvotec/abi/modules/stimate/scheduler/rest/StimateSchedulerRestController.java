/*
 * Serves the scheduler's REST operations and limits task reads and actions on existing tasks to
 * the configuration named in the current user's security-context attributes. Any client-supplied
 * task id is first matched against that configuration's tasks through findCurrentConfigTask, which
 * throws SecurityException on a miss, before the repository or scheduler is touched. Stored tasks
 * live in the repository, while scheduling, stopping, removal and activity checks go to
 * StimateSchedulerService. DTOs and entities are converted by copying same-named bean properties.
 * The user and program lookup lists come from the connection and document configuration gateways.
 */
package ru.ralvotec.abi.modules.stimate.scheduler.rest;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.transaction.Transactional;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.data.model.Identified;
import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.doccfg.DocCfgGateway;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.stimate.scheduler.dao.StimateSchedulerTaskRepository;
import ru.ralvotec.abi.modules.stimate.scheduler.dto.TaskDTO;
import ru.ralvotec.abi.modules.stimate.scheduler.gwt.client.rest.StimateSchedulerRest;
import ru.ralvotec.abi.modules.stimate.scheduler.model.StimateSchedulerTask;
import ru.ralvotec.abi.modules.stimate.scheduler.services.StimateSchedulerService;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.util.IoUtils;

@RestController
public class StimateSchedulerRestController implements StimateSchedulerRest {
    private final StimateSchedulerTaskRepository repo;
    private final ServerSecurityService securityService;
    private final ConnectionConfigGateway connectionConfig;
    private final DocCfgGateway docCfgGateway;
    private final StimateSchedulerService schedulerService;
	/**
	 * Only getStimateUsers uses this; it is set once in the constructor even though, unlike the
	 * other dependencies, it is not final.
	 */
	private StimateSecurityService stimateSecurityService;

    @Autowired
    public StimateSchedulerRestController(StimateSchedulerTaskRepository repo,
            ServerSecurityService securityService, ConnectionConfigGateway connectionConfig, DocCfgGateway docCfgGateway,
            StimateSchedulerService schedulerService, StimateSecurityService stimateSecurityService) {
        this.repo = repo;
        this.securityService = securityService;
        this.connectionConfig = connectionConfig;
        this.docCfgGateway = docCfgGateway;
        this.schedulerService = schedulerService;
		this.stimateSecurityService = stimateSecurityService;
    }

    @Override
    public Future<List<NamedModel>> getStimateUsers() {
        // The configuration name here comes from the Stimate user context, not from the
        // security-context attributes that getCurrentConfig reads.
        String configName = stimateSecurityService.getUserContext().getConfigName();
        List<NamedModel> result = connectionConfig.getUsers(configName).stream()
                .filter(u -> !u.isGroup()).map(this::mapConnectionUserToStimateUser).collect(Collectors.toList());
        return Future.of(result);
    }

    @Override
    public Future<List<NamedModel>> getStimatePrograms() {
        RpcRequest request = new RpcRequest("programs", "GetObjectValues");
        request.addParameter("ObjType", 2001);
        String query = null;
        // No query string is passed; the records are selected by the request built above.
        RecordValue[] values = docCfgGateway.getRecordValuesFromAttributes(request, query);
        // Each record id is parsed with Integer.valueOf, so a non-numeric id fails the whole call
        // with NumberFormatException.
        return Future.of(Stream.of(values).map(this::mapRecordValueToStimateProgram).collect(Collectors.toList()));
    }

    @Override
    public Future<List<TaskDTO>> getTasks() {
        StimateConfigKey config = getCurrentConfig();
        return Future.of(repo.findByConfig(config).stream().map(src -> mapDbToDto(src)).collect(Collectors.toList()));
    }
    
    @Override
    @Transactional
    public Future<TaskDTO> save(TaskDTO task) {
        StimateSchedulerTask model = new StimateSchedulerTask();
        // A null id marks a new task; otherwise the stored task is loaded from the current
        // configuration, which also rejects foreign ids before any write.
        boolean isNew = task.getId() == null;
        if (!isNew) {
            model = findCurrentConfigTask(task.getId());
        }
        // copyProperties overwrites every same-named property of the entity with the DTO's value,
        // null values included.
        mapDtoToDb(task, model);
        // Flushing right away gives a new entity its generated id before addTask builds the job
        // and trigger names from it.
        model = repo.saveAndFlush(model);
        TaskDTO mapDbToDto = mapDbToDto(model);
        // Only new tasks are scheduled here; editing an existing task does not reschedule a job
        // that is already registered.
        if (isNew) {
            schedulerService.addTask(model);
        }
        return Future.of(mapDbToDto);
    }

    @Override
    @Transactional
    public Future<Void> delete(Integer id) {
        // The result is discarded; the call only rejects ids outside the current configuration.
        findCurrentConfigTask(id);
        repo.delete(id);
        schedulerService.removeTask(id);
        return Future.empty();
    }

    @Override
    public Future<Void> startAll() {
        // Every task of the configuration is passed, whatever its enabled flag; start skips tasks
        // whose job already exists, so repeating startAll adds no duplicates.
        getCurrentConfigTasks().forEach(schedulerService::start);
        return Future.empty();
    }

    @Override
    public Future<Void> stopAll() {
        // Tasks with no registered job are skipped by stop, so this is safe to repeat.
        getCurrentConfigTasks().stream().map(Identified::getId).forEach(schedulerService::stop);
        return Future.empty();
    }

    @Override
    public Future<Void> start(Integer id) {
        schedulerService.start(findCurrentConfigTask(id));
        return Future.empty();
    }

    @Override
    public Future<Void> stop(Integer id) {
        findCurrentConfigTask(id);
        schedulerService.stop(id);
        return Future.empty();
    }

    @Override
    public Future<String> getHelp() {
        // The help page is loaded through IoUtils from a resource tied to this class under the
        // suffix -help.html.
        return Future.of(IoUtils.getClassRelatedResourceAsString(getClass(), "-help.html"));
    }

    @Override
    public Future<Set<Integer>> getActiveTasks() {
        return Future.of(schedulerService.getActiveTasks(getCurrentConfigTasks()));
    }

    private List<StimateSchedulerTask> getCurrentConfigTasks() {
        return repo.findByConfig(getCurrentConfig());
    }

    private StimateSchedulerTask findCurrentConfigTask(Integer id) {
        // A linear scan over the configuration's tasks; a null id throws NullPointerException, and
        // an unknown id and another configuration's id give the same SecurityException.
        return getCurrentConfigTasks().stream().filter(t -> id.equals(t.getId())).findFirst()
                .orElseThrow(() -> new SecurityException("Task not found in current configuration: " + id));
    }

    private StimateConfigKey getCurrentConfig() {
        WorkspaceUserDetails details = securityService.getSecurityContext().getDetails();
        // The configuration key is built from the stimate.configId and stimate.configName
        // attributes of the logged-in user.
        return StimateConfigKey.of(
                details.getAttribute("stimate.configId"),
                details.getAttribute("stimate.configName"));
    }

    private TaskDTO mapDbToDto(StimateSchedulerTask src) {
        TaskDTO dest = new TaskDTO();
        BeanUtils.copyProperties(src, dest);
        return dest;
    }

    private StimateSchedulerTask mapDtoToDb(TaskDTO src, StimateSchedulerTask dst) {
        BeanUtils.copyProperties(src, dst);
        return dst;
    }

    private NamedModel mapRecordValueToStimateProgram(RecordValue rv) {
        return new NamedModel(Integer.valueOf(rv.getId()), rv.getText());
    }

    private NamedModel mapConnectionUserToStimateUser(ConnectionUser src) {
        return new NamedModel(src.getId(), src.getRussName());
    }
}
