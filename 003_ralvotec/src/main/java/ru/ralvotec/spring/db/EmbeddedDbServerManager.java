package ru.ralvotec.spring.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

/**
 * Spring bean for starting HSQL server
 * inject:
 *   <bean class="ru.ralvotec.spring.db.EmbeddedDbServerManager">
 *     <property name="dataSource" ref="dataSource"/>
 *   </bean>
 */
public class EmbeddedDbServerManager implements SmartLifecycle {
    /**
     * Spring lifecycle bean that, on start, detects the database type from the data source and
     * starts a matching server.
     */
    private static final Logger log = LoggerFactory.getLogger(EmbeddedDbServerManager.class);

    private DataSource dataSource;
    private boolean autoStartup;
    private int phase;
    private EmbeddedDbServer server;

    private EmbeddedDbServer createServer() throws SQLException {
        // The connection is only used to read metadata.
        try (Connection c = dataSource.getConnection()) {
            DatabaseMetaData metaData = c.getMetaData();
            String dbType = metaData.getDatabaseProductName();
            EmbeddedDbServer result = null;

            //HSQLDBServer
            if (dbType.startsWith("HSQL ")) {
                result = new HsqldbEmbeddedServer();
            }

            // An unsupported database is not an error: only a warning is logged, and the bean stays
            // not running.
            if (result == null) {
                log.warn("Unknown embedded DB provider [{}]. Server not started", dbType);
                return null;
            }

            String url = metaData.getURL();
            String userName = metaData.getUserName();

            EmbeddedDbServerSettings settings = new EmbeddedDbServerSettings();
            settings.setUrl(url);
            settings.setUserName(userName);

            result.setup(settings);

            return result;
        }
    }

    /**
     * Start the component, create & start HSQL server
     */
    @Override
    public void start() {
        log.debug("Starting embedded DB server...");
        if (server == null) {
            try {
                server = createServer();
                // Null means the database type is unsupported, so nothing is started and a later
                // start will try detection again.
                if (server == null) return;
            } catch (SQLException e) {
                throw new RuntimeException("Error creating embedded DB server", e);
            }
        }
        // Reached both for a new server and a reused one, so a restart after stop reuses the
        // existing settings.
        server.start();
    }

    /**
     * Stop the component, stop HSQL server
     */
    @Override
    public void stop() {
        if (server != null)
            server.stop();
    }

    /**
     * Check whether the component is currently running.
     *
     * @return whether the component is currently running
     */
    @Override
    public boolean isRunning() {
        // Before a server exists, the bean reports that it is not running.
        return server != null ? server.isRunning() : false;
    }

    /**
     * Return the phase that this lifecycle object is supposed to run in.
     * <p>Default is {@code 0}.
     *
     * @return the phase value of this object
     */
    @Override
    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    /**
     * Returns {@code true} if this component should be started automatically by the container.
     * <p>Default is {@code false}.
     *
     * @return whether this component is started automatically
     */
    @Override
    public boolean isAutoStartup() {
        return autoStartup;
    }

    public void setAutoStartup(boolean autoStartup) {
        this.autoStartup = autoStartup;
    }

    /**
     * when context closing - stop the server and run the given callback
     */
    @Override
    public void stop(Runnable callback) {
        stop();
        // The callback must always be run, or the context shutdown waits for it.
        callback.run();
    }

    /**
     * DataSource that connected to embedded DB,
     * during this bean start - we will check DB type & create/start server
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
