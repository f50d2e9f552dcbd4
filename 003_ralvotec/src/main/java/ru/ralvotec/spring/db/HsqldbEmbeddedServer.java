/*
 * Runs an HSQLDB network server for the database named in the configured JDBC URL. setup stores
 * the settings, and start derives the database path and alias from the URL and launches a new
 * Server. stop and isRunning act on that Server, and a running flag tracks its state. Start
 * failures from I/O or ACL errors are logged rather than thrown, which leaves the flag false.
 */
package ru.ralvotec.spring.db;

import java.io.IOException;

import org.hsqldb.Server;
import org.hsqldb.persist.HsqlProperties;
import org.hsqldb.server.ServerAcl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Programmatic control of HSQLDB server (used as embedded DB)
 */
public class HsqldbEmbeddedServer implements EmbeddedDbServer {
    private final Logger logger = LoggerFactory.getLogger(HsqldbEmbeddedServer.class);

    /**
     * Null until the first start, and replaced with a fresh instance on each start.
     */
    private Server server;
    private boolean running = false;
    private EmbeddedDbServerSettings settings;

    @Override
    public void stop() {
        logger.info("Stopping HSQL server...");
        if (server != null) {
            server.stop();
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        if (server != null) {
            // Before the first start there is no server, so the flag alone answers and is false.
            server.checkRunning(running);
        }
        return running;
    }

    @Override
    public void start() {
        // Builds and starts a new server unless one is already running, so a call after stop
        // or after a failed start starts it again.
        if (!running) {
            // start requires setup to have been called first.
            if (settings == null)
                throw new IllegalStateException("Embedded DB server settings not defined");

            logger.info("Starting HSQL server...");

            server = new Server();
            try {
                HsqlProperties properties = new HsqlProperties();
                //extract DB URL
                String url = settings.getUrl();
                // Example: jdbc:hsqldb:file:db/test;shutdown=true gives parts[1] =
                // db/test;shutdown=true, which is kept whole as the database path.
                String[] parts = url.split("file:");
                if (parts.length < 2 || parts[1].isEmpty()) {
                    throw new IllegalArgumentException("HSQL connection url doesn't containf file: part");
                }
                String path = parts[1];
                //extract DB name
                int aliasIndex = path.lastIndexOf("/");
                if (aliasIndex == -1 || aliasIndex + 1 > path.length()) {
                    throw new IllegalArgumentException("HSQL connection url wrong format. File system delimiter not found in url. DB alias cannot be defined");
                }
                String alias = path.substring(aliasIndex + 1);
                //remove extra args if any in DB name (semicolon delimiters)
                int propertiesIdx = alias.indexOf(';');
                if (propertiesIdx != -1) {
                    alias = alias.substring(0,propertiesIdx);
                }
                //configure server dir & name
                properties.setProperty("server.database.0", path);
                properties.setProperty("server.dbname.0", alias);
                properties.setProperty("server.remote_open", true);
                properties.setProperty("hsqldb.reconfig_logging", false);

                server.setProperties(properties);
                server.start();
                // This line is reached only when no exception was thrown. The catches below log
                // the error and return with running still false.
                running = true;
            } catch (ServerAcl.AclFormatException afe) {
                logger.error("Error starting HSQL server.", afe);
            } catch (IOException e) {
                logger.error("Error starting HSQL server.", e);
            }
        }
    }

    @Override
    public void setup(EmbeddedDbServerSettings settings) {
        this.settings = settings;
    }


}
