/*
 * Reads and edits the users, organizations, workplaces and parameters stored in a named connection
 * config file, which a remote service loads and saves through invokeHandleRequestRaw requests.
 * Each read fetches and parses the whole file again, and no parsed config is kept between calls.
 * Each change goes through doUpdate, which loads the file, applies a lambda to the parsed config
 * and sends the whole file back only when the config reports itself modified. Per-connection
 * ReentrantReadWriteLocks, created on demand in a bounded Guava cache, let reads of one connection
 * run together while updates hold it alone, within this instance only.
 */
package ru.ralvotec.abi.gateway.impl.com.connection;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.connection.BinaryConnectionConfigResource;
import ru.ralvotec.abi.gateway.connection.ConnectionConfig;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigFactory;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigResource;
import ru.ralvotec.abi.gateway.connection.model.ConnectionDbParams;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParams;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.shared.GatewayException;
import ru.ralvotec.abi.gateway.shared.StimateDateUtils;
import ru.ralvotec.common.util.Base64;

@Service
public class ComConnectionConfigGateway extends BaseComGatewayImpl implements ConnectionConfigGateway {

    private static final Logger log = LoggerFactory.getLogger(ComConnectionConfigGateway.class);

    /**
     * Seconds that readLock and writeLock wait for a lock before giving up with a
     * GatewayException.
     */
    private static final long DEFAULT_LOCK_TIMEOUT = 60;

    /**
     * Name of the sys param whose value getBasicConfiguration returns.
     */
    private static final String PARAM_MAIN_CFG = "MainCfg";

    /**
     * Gives each connection name its own lock, built by the loader on the first get, so locks of
     * different connections never contend. The cache keeps at most 1000 entries, and a later get
     * for an evicted name builds a fresh lock.
     */
    private final LoadingCache<String, ReadWriteLock> connectionLocks = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .removalListener(notification -> log.debug("Remove ReadWriteLock from cache for config file [{}]", notification.getKey()))
            .build(new CacheLoader<String, ReadWriteLock>() {
                @Override
                public ReadWriteLock load(String key) throws Exception {
                    log.debug("Create new cached ReadWriteLock for config file [{}]", key);
                    return new ReentrantReadWriteLock();
                }
            });

    @DispatchGatewayRequiring
    public List<ConnectionUser> getUsers(@Nonnull String connectionName) {
        return readConfig(connectionName).getUsers();
    }

    @DispatchGatewayRequiring
    public ConnectionUser findUserById(String connectionName, int id) {
        // Returns the first user with that id, or null when none matches; every call reloads the
        // whole config.
        return getUsers(connectionName)
                .stream()
                .filter(u -> u.getId() == id)
                .findFirst()
                .orElse(null);
    }

    @DispatchGatewayRequiring
    @Override
    public ConnectionUser findUserByName(String connectionName, String username) {
        // Matching ignores case and skips users whose name is null. A null username matches
        // nobody, since equalsIgnoreCase(null) is false, so the result is then null.
        return getUsers(connectionName)
                .stream()
                .filter(u -> u.getRussName() != null && u.getRussName().equalsIgnoreCase(username))
                .findFirst()
                .orElse(null);
    }

    @DispatchGatewayRequiring
    public ConnectionUser addUser(String connectionName, ConnectionUser user) {
        // Returns whatever cfg.addUser returns; the file is saved only if that call marked the
        // config modified.
        return doUpdate(connectionName, cfg -> cfg.addUser(user));
    }

    @DispatchGatewayRequiring
    public void removeUser(String connectionName, int id) {
        // If cfg.removeUser leaves the config unmodified, doUpdate sends no save request.
        doVoidUpdate(connectionName, cfg -> cfg.removeUser(id));
    }

    @DispatchGatewayRequiring
    public void updateUser(String connectionName, ConnectionUser user) {
        doVoidUpdate(connectionName, cfg -> cfg.updateUser(user));
    }

    @DispatchGatewayRequiring
    public ConnectionDbParams getConnectionDbParams(String connectionName) {
        return readConfig(connectionName).getDbParams();
    }

    @DispatchGatewayRequiring
    public ConnectionSysParams getConnectionSysParams(String connectionName) {
        return readConfig(connectionName).getParams();
    }

    @DispatchGatewayRequiring
    public List<ConnectionOrganization> getOrganizations(@Nonnull String connectionName) {
        return readConfig(connectionName).getOrganizations();
    }

    @DispatchGatewayRequiring
    public ConnectionOrganization addOrganization(String connectionName, ConnectionOrganization organization) {
        return doUpdate(connectionName, cfg -> cfg.addOrganization(organization));
    }

    @DispatchGatewayRequiring
    public void removeOrganization(String connectionName, int orgId) {
        doVoidUpdate(connectionName, cfg -> cfg.removeOrganization(orgId));
    }

    @DispatchGatewayRequiring
    public void updateOrganization(String connectionName, ConnectionOrganization organization) {
        doVoidUpdate(connectionName, cfg -> cfg.updateOrganization(organization));
    }

    @DispatchGatewayRequiring
    public List<String> getWorkplaces(@Nonnull String connectionName) {
        return readConfig(connectionName).getWorkplaces();
    }

    @DispatchGatewayRequiring
    public void addWorkplace(String connectionName, String workplace) {
        doVoidUpdate(connectionName, cfg -> cfg.addWorkplace(workplace));
    }

    @DispatchGatewayRequiring
    public void removeWorkplace(String connectionName, String workplace) {
        doVoidUpdate(connectionName, cfg -> cfg.removeWorkplace(workplace));
    }

    @DispatchGatewayRequiring
    public void renameWorkplace(String connectionName, String oldName, String newName) {
        doVoidUpdate(connectionName, cfg -> cfg.renameWorkplace(oldName, newName));
    }

    @DispatchGatewayRequiring
    public String getBasicConfiguration(String connectionName) {
        // Reads the MainCfg entry from the sys params of a freshly loaded config.
        return readConfig(connectionName).getParams().getValueByName(PARAM_MAIN_CFG);
    }

    private ConnectionConfig readConfig(String connectionName) {
        // The read lock is taken before the load request and released in finally, also when the
        // request, the parse or the error path throws.
        final Lock lock = readLock(connectionName);
        try {
            StimateBinaryResponseReader response = invokeHandleRequestRaw("project~loadDBX", "ConfigName", connectionName)
                    .getBinary()
                    .readBinary();
            // A null data payload means the named file could not be loaded. A second request
            // fetches the config list so the error shows which names exist.
            if (response.result().data() == null) {
                // The names are the keys of the raw attributes on the result node, kept in the
                // order the stream yields them.
                List<String> availableConnections = invokeHandleRequestRaw("project~getconfiglist").readBinary()
                        .result()
                        .getNode()
                        .getRawAttributes()
                        .stream()
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
                throw new GatewayException(String.format("Ошибка при загрузке содержимого файла подключений [%s].\nСписок доступных подключений: %s", connectionName, availableConnections));
            }
            // Wraps the raw bytes as a resource, and the factory parses that resource into a
            // ConnectionConfig.
            ConnectionConfigResource resource = new BinaryConnectionConfigResource(response.result().data());
            return ConnectionConfigFactory.drxConnectionConfig(resource);
        } finally {
            lock.unlock();
        }
    }

    private void writeConfig(String connectionName, ConnectionConfigResource resource) {
        final Lock lock = writeLock(connectionName);
        try {
            // Reads the whole resource stream into memory so it can be sent Base64-encoded in a
            // single request.
            byte[] bytes = IOUtils.toByteArray(resource.getInputStream());
            invokeHandleRequestRaw("project~saveDBX",
                    "ConfigName", connectionName,
                    "UsedDate", (long) StimateDateUtils.dateToDelphiDate(new Date()),
                    "RCDATA", Base64.encode(bytes));
        } catch (IOException e) {
            // Only an IOException from reading the stream is wrapped here; failures of the request
            // itself pass through unchanged.
            throw new GatewayException(String.format("Ошибка при сохранении файла подключений [%s]", connectionName), e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the config, applies the action, and writes back only if the action marked the config
     * as modified, so a no-op change causes no save request. The read lock is released inside
     * readConfig before writeConfig asks for the write lock. A ReentrantReadWriteLock cannot
     * upgrade a held read lock to a write lock, so holding both would block. resetModified runs
     * only after writeConfig returns; if the save throws, the flag stays set. The write lock is
     * held for the whole update, so updates of one connection run one after another.
     */
    private <T> T doUpdate(String connectionName, Function<ConnectionConfig, T> action) {
        // Holding the write lock for the whole cycle lets the nested calls still lock. A
        // ReentrantReadWriteLock lets the thread that holds the write lock also take the read lock
        // in readConfig and take the write lock again in writeConfig, each with its own unlock.
        final Lock updateLock = writeLock(connectionName);
        try {
            ConnectionConfig cfg = readConfig(connectionName);
            // The action works on a config parsed in this call, so changes reach the file only
            // through the save below.
            T result = action.apply(cfg);
            if (cfg.isModified()) {
                ConnectionConfigResource resource = cfg.getResource();
                writeConfig(connectionName, resource);
                cfg.resetModified();
            }
            return result;
        } finally {
            // Releases only this outer hold; the holds taken by readConfig and writeConfig were
            // released in their own finally blocks.
            updateLock.unlock();
        }
    }

    private void doVoidUpdate(String connectionName, Consumer<ConnectionConfig> action) {
        // Adapts the Consumer to a Function that returns null, so every mutation shares the
        // locking and save logic of doUpdate.
        doUpdate(connectionName, t -> {
            action.accept(t);
            return null;
        });
    }

    private Lock readLock(String connectionName) {
        try {
            // connectionLocks.get builds the lock on first use; a failure inside the loader
            // surfaces as ExecutionException.
            final Lock lock = connectionLocks.get(connectionName).readLock();
            // Waits up to 60 seconds while another thread holds the write lock of this connection,
            // then throws rather than block forever.
            if (! lock.tryLock(DEFAULT_LOCK_TIMEOUT, TimeUnit.SECONDS)) {
                throw new GatewayException("Истекло время ожидания блокировки чтения файла подключений");
            }
            // The caller owns the held lock it gets back and must unlock it in a finally block, as
            // readConfig does.
            return lock;
        } catch (ExecutionException e) {
            throw new GatewayException("Ошибка при получении блокировки на чтение файла подключений", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, so code up the stack
            // can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new GatewayException("Ошибка при ожидании блокировки на чтение файла подключений", e);
        }
    }

    private Lock writeLock(String connectionName) {
        try {
            // Exclusive: this waits while any other thread holds either the read or the write lock
            // of the same connection.
            final Lock lock = connectionLocks.get(connectionName).writeLock();
            if (! lock.tryLock(DEFAULT_LOCK_TIMEOUT, TimeUnit.SECONDS)) {
                throw new GatewayException("Истекло время ожидания блокировки записи файла подключений");
            }
            // Returned held. doUpdate and writeConfig unlock it in their finally blocks.
            return lock;
        } catch (ExecutionException e) {
            throw new GatewayException("Ошибка при получении блокировки на запись файла подключений", e);
        } catch (InterruptedException e) {
            // Same as in readLock: the interrupt flag is set again before the GatewayException is
            // thrown.
            Thread.currentThread().interrupt();
            throw new GatewayException("Ошибка при ожидании блокировки на запись файла подключений", e);
        }
    }

}
