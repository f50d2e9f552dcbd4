/*
 * Applies per-program edit locks to program save, compile and run requests that the Stimate proxy
 * passes through, for sessions whose configuration has VCS enabled. accept picks the request
 * paths: web clients qualify only on the script-save path, other clients on all four.
 * handleStimateRequest serialises work per program id with an in-memory lock, then consults the
 * persistent ProgramLock. If another user holds that lock, it writes an Error node to the response
 * and returns true. Otherwise it refreshes the caller's lock, or creates one when the program text
 * differs from the VCS copy, and returns false.
 */
package ru.ralvotec.abi.stimate.proxy.handler.programs;

import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.api.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.programs.ProgramsGateway;
import ru.ralvotec.abi.gateway.programs.utils.ProgramUtils;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlWriter;
import ru.ralvotec.abi.modules.stimate.config.service.ConfigVCSService;
import ru.ralvotec.abi.modules.stimate.config.service.VCSService;
import ru.ralvotec.abi.modules.stimate.config.service.VCSService.Context;
import ru.ralvotec.abi.modules.stimate.programs.model.ProgramLock;
import ru.ralvotec.abi.modules.stimate.programs.service.ProgramLockService;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.stimate.proxy.handler.annotation.StimateProxyRequestHandler;
import ru.ralvotec.abi.stimate.proxy.servlet.ProxyRequestHandler;
import ru.ralvotec.abi.stimate.proxy.servlet.StimateProxyServlet.StimateProxyServletContext;
import ru.ralvotec.abi.stimate.proxy.servlet.StimateProxyServlet.StimateSessionFullInfo;
import ru.ralvotec.abi.stimate.proxy.util.RequestUtils;
import ru.ralvotec.common.concurrency.TimeoutException;

@StimateProxyRequestHandler
public class SaveProgramRequestHandler implements ProxyRequestHandler {
    private static final Logger log = LoggerFactory.getLogger(SaveProgramRequestHandler.class);
    /**
     * Maximum wait for the in-memory per-program lock; if the wait times out, handleStimateRequest
     * checks and saves nothing and returns false.
     */
    private static final int PROGRAM_LOCK_ACQUIRING_TIME_SEC = 100;
    /**
     * A cache entry is dropped after 15 minutes without access, and the next request for that id
     * gets a fresh ReentrantLock.
     */
    private static final int PROGRAM_LOCK_EXPIRE_TIME_MIN = 15;
    private static final String SAVE_PROGRAM_QUERY = "/programs~SaveABLScript";
    private static final String ABL_DEBUGGER_SAVE_QUERY = "/programs~SaveProgram";
    private static final String COMPILE_QUERY = "/programs~CompileProgram";
    private static final String RUN_QUERY = "/programs~RunProgram";

    /**
     * One lock per program id, so concurrent requests for the same program run the read-check-save
     * of ProgramLock one at a time, while different ids run in parallel.
     */
    private final LoadingCache<Integer, Lock> programLockCache = CacheBuilder
            .newBuilder()
            .expireAfterAccess(PROGRAM_LOCK_EXPIRE_TIME_MIN, TimeUnit.MINUTES)
            .build(new CacheLoader<Integer, Lock>() {
                @Override
                public Lock load(Integer progId) throws Exception {
                    return new ReentrantLock();
                }
            });

    private final ProgramLockService programLockService;
    private final VCSService vcsService;
    private final ConfigVCSService configVCSService;

    /**
     * Used only for non-web clients, to fetch the current program text from the ABL debugger so
     * its hash can be computed.
     */
    private AblDebugerHttpClient ablDebugerHttpClient;

    /**
     * Stops the debugger client on container shutdown; a failure is logged and not rethrown.
     */
    @PreDestroy
    public void onDestroy() {
        if(ablDebugerHttpClient != null) {
            try {
                ablDebugerHttpClient.stop();
            } catch (Exception e) {
                log.error("Ошибка при закрытии http-клиента отладчика", e);
            }
        }
    }
    
    @Autowired
    public SaveProgramRequestHandler(ProgramLockService programLockService, VCSService vcsService,
            ConfigVCSService configVCSService) {
        this.programLockService = programLockService;
        this.vcsService = vcsService;
        this.configVCSService = configVCSService;

        ablDebugerHttpClient = new AblDebugerHttpClient();
    }

    @Override
    public boolean accept(StimateProxyServletContext stimateProxyServletContext, StimateSessionFullInfo stimateSessionInfo,
            HttpServletRequest clientRequest) {
        // Both branches also require VCS to be enabled for the session's user and configuration.
        if (RequestUtils.isWebStimateRequest(clientRequest))
            return clientRequest.getPathInfo().equals(SAVE_PROGRAM_QUERY)
                    && vcsService.checkEnabled(getVcsContext(stimateSessionInfo));
        else
            return (clientRequest.getPathInfo().equals(SAVE_PROGRAM_QUERY)
                        || clientRequest.getPathInfo().equals(ABL_DEBUGGER_SAVE_QUERY)
                        || clientRequest.getPathInfo().equals(COMPILE_QUERY)
                        || clientRequest.getPathInfo().equals(RUN_QUERY))
                    && vcsService.checkEnabled(getVcsContext(stimateSessionInfo));
    }

    @Override
    public boolean handleStimateRequest(StimateProxyServletContext stimateProxyServletContext,
            StimateSessionFullInfo stimateSessionInfo, HttpServletRequest clientRequest,
            HttpServletResponse proxyResponse) {
        // Throws for an unrecognised path, and Integer.valueOf throws NumberFormatException when
        // the id parameter is absent or not numeric.
        final int progId = getProgId(clientRequest);

        Lock lock = programLockCache.getUnchecked(progId);
        boolean locked = false;
        try {
            // Waits up to 100 seconds; interruption during the wait is handled in the catch below.
            locked = lock.tryLock(PROGRAM_LOCK_ACQUIRING_TIME_SEC, TimeUnit.SECONDS);
            if (locked) {
                ProgramHeader programHeader = getProgram(stimateProxyServletContext, clientRequest, progId);
                // A null name means the gateway has no such program yet, which later selects the
                // "creation" note for a new lock.
                String progName = programHeader != null ? programHeader.getName() : null;
                StimateConfigKey config = getConfig(stimateSessionInfo);
                NamedModel stimateUser = getStimateUser(stimateSessionInfo);
                ProgramLock programLock = programLockService.getLock(config, progId);
                if (programLock != null) {
                    // Ownership is decided by NamedModel.equals on the user built from the
                    // session's id and name.
                    if (!programLock.getStimateUser().equals(stimateUser)) {
                        try {
                            // Writes a single Error node in Stiml format straight to the client
                            // response and flushes it, then reports the request as handled.
                            StimlWriter writer = new StimlWriter(proxyResponse.getOutputStream());
                            writer.write(NodeBuilders
                                    .node("Error")
                                    .content("Программа заблокирована другим пользователем")
                                    .build());
                            proxyResponse.getOutputStream().flush();
                            return true;
                        } catch (IOException e) {
                            throw new RuntimeException(
                                    "Ошибка отправки ответа о заблокированной программе", e);
                        }
                    } else {
                        // The owner's lock is kept but its IP is updated to the current client; it
                        // is saved below.
                        programLock.setStimateUserIp(RequestUtils.getRealIp(clientRequest));
                    }
                } else {
                    Context context = getVcsContext(stimateSessionInfo);
                    // A new lock is made only if the text changed or its hash is unknown; if the
                    // hash matches the VCS file, programLock stays null and nothing is saved.
                    if (hasChanges(context, progId, getProgTextHash(stimateSessionInfo, clientRequest))) {
                        programLock = new ProgramLock();
                        programLock.setConfig(config);
                        programLock.setStimateUser(stimateUser);
                        programLock.setStimateUserIp(RequestUtils.getRealIp(clientRequest));
                        programLock.setProgram(new NamedModel(progId, progName == null ? "" : progName));
                        programLock.setNote(progName == null ? "Автоматическая блокировка, выполненная при создании программы"
                                    : "Автоматическая блокировка, выполненная при изменении программы");
                    }
                }
                // Saves both a refreshed existing lock and a new one. A lock created with an empty
                // name while the program did not exist gets its real name here once the gateway
                // returns one.
                if (programLock != null) {
                    if (!Strings.isNullOrEmpty(progName))
                        programLock.getProgram().setName(progName);
                    programLockService.save(programLock);
                }
            }
            // Reached on every path except the lock-conflict response, including when the lock
            // wait timed out.
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into the project's
            // TimeoutException.
            Thread.currentThread().interrupt();
            throw new TimeoutException("Ошибка ожидания снятия блокировки программы " + progId, e);
        } finally {
            // Unlocks only when tryLock succeeded, because unlocking a ReentrantLock the thread
            // does not hold throws IllegalMonitorStateException.
            if (locked)
                lock.unlock();
        }
    }

    /**
     * Decides whether a program counts as changed by hashing the text stored in VCS and comparing
     * it with the client's hash. It answers true when no hash is available or the file cannot be
     * read, so uncertainty leads to a lock being taken.
     */
    private boolean hasChanges(Context context, int progId, String progTextHash) {
        if (progTextHash == null) // nothing to check
            return true;
        String progPath = configVCSService.getProgramFileRelativePath(context, progId);
        try {
            Program p = configVCSService.readProgramFromFile(
                vcsService.getFile(context, progPath));
            // Equal hashes give false, meaning the save leaves the VCS text unchanged and needs no
            // automatic lock.
            return !progTextHash.equals(ProgramUtils.ablTextHash(p.getText()));
        } catch (IOException e) {
            log.warn("Ошибка чтения файла программы", e);
            return true;
        }
    }

    /**
     * Nothing to do after a successful server response; all lock handling happens before
     * forwarding.
     */
    @Override
    public void onStimateResponseSuccess(StimateProxyServletContext stimateProxyServletContext,
            StimateSessionFullInfo stimateSessionInfo, HttpServletRequest clientRequest,
            HttpServletResponse proxyResponse, Response serverResponse) {
    }

    private Context getVcsContext(StimateSessionFullInfo stimateSessionInfo) {
        // The context pairs the session user name with the configuration key, the same pair used
        // by accept and hasChanges.
        return new Context(stimateSessionInfo.getUserName(), getConfig(stimateSessionInfo));
    }

    /**
     * Loads the full program through the session's programs gateway and keeps only its header;
     * returns null when the gateway finds no program.
     */
    private ProgramHeader getProgram(StimateProxyServletContext stimateProxyServletContext,
            HttpServletRequest clientRequest, int progId) {
        ProgramsGateway programsGateway = stimateProxyServletContext.getGateway(ProgramsGateway.class);
        Program gwProg = programsGateway.getProgram(progId);
        return gwProg != null ? gwProg.getHeader() : null;
    }

    /**
     * Debugger-save, compile and run requests carry the id in "wparam". Script-save requests use
     * "ProgID", falling back to "ProgId" when that is null or empty.
     */
    private int getProgId(HttpServletRequest clientRequest) {
        if (clientRequest.getPathInfo().equals(ABL_DEBUGGER_SAVE_QUERY)
                || clientRequest.getPathInfo().equals(COMPILE_QUERY)
                || clientRequest.getPathInfo().equals(RUN_QUERY)) {
            return Integer.valueOf(clientRequest.getParameter("wparam"));
        } else if (clientRequest.getPathInfo().equals(SAVE_PROGRAM_QUERY)) {
            String id = clientRequest.getParameter("ProgID");
            if (Strings.isNullOrEmpty(id)) {
                id = clientRequest.getParameter("ProgId");
            }
            return Integer.valueOf(id);
        } else {
            throw new RuntimeException("Unknown request " + clientRequest.toString());
        }
    }

    /**
     * Web clients send the hash themselves in "TextHash", which may be null. Other clients get it
     * computed from text fetched from the debugger at the client's remote host and the session's
     * debug port.
     */
    private String getProgTextHash(StimateSessionFullInfo stimateSessionInfo,
            HttpServletRequest clientRequest) {
        if (RequestUtils.isWebStimateRequest(clientRequest)) {
            return clientRequest.getParameter("TextHash");
        } else {
            if (stimateSessionInfo.getAblDebugPort() != null) {
                try {
                    String text = ablDebugerHttpClient.getProgramText(clientRequest.getRemoteHost(),
                            stimateSessionInfo.getAblDebugPort(), getProgId(clientRequest));
                    return ProgramUtils.ablTextHash(text);
                } catch (InterruptedException | ExecutionException
                        | java.util.concurrent.TimeoutException | IOException e) {
                    log.error("Не удалось получить текст программы от отладчика.", e);
                    // Clearing the port makes later requests in this session skip the debugger and
                    // return null, which hasChanges treats as changed.
                    stimateSessionInfo.setAblDebugPort(null);
                }
            }
            return null;
        }
    }

    /**
     * Builds the configuration key from the session's config id and name; used both for VCS
     * context and for ProgramLock lookup.
     */
    private StimateConfigKey getConfig(StimateSessionFullInfo stimateSessionInfo) {
        return StimateConfigKey.of(stimateSessionInfo.getConfigId(),
                stimateSessionInfo.getConfigName());
    }

    private NamedModel getStimateUser(StimateSessionFullInfo stimateSessionInfo) {
        // Identifies the Stimate user by session user id and name; compared against the lock owner
        // in handleStimateRequest.
        return new NamedModel(stimateSessionInfo.getUserId(), stimateSessionInfo.getUserName());
    }
}
