/*
 * Assembles an Aether RepositorySystem from Maven's default service locator. The connector and
 * transporter registrations come first. Next comes an error handler that logs any service the
 * locator cannot instantiate. Only then is the RepositorySystem requested, and that request is
 * when the locator builds it.
 */
package ru.ralvotec.workspace.updater.maven;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transport.file.FileTransporterFactory;
import org.eclipse.aether.transport.http.HttpTransporterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the Aether repository system by hand (no dependency injection container): the Maven
 * services plus the basic connector with file and HTTP transports, so repositories can be
 * "file:" folders or HTTP servers.
 */
public class ManualRepositorySystemFactory
{
    private static final Logger log = LoggerFactory.getLogger(ManualRepositorySystemFactory.class);

    /**
     * Each call makes a new locator and so a separate RepositorySystem; nothing is cached between
     * calls.
     */
    public static RepositorySystem newRepositorySystem()
    {
        DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();
        locator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);
        // addService appends rather than replaces, so both transporter factories end up registered
        // under TransporterFactory.
        locator.addService(TransporterFactory.class, FileTransporterFactory.class);
        locator.addService(TransporterFactory.class, HttpTransporterFactory.class);

        // Installed before getService because services, and any failure to create them, are only
        // built when the RepositorySystem is requested.
        locator.setErrorHandler(new DefaultServiceLocator.ErrorHandler()
        {
            @Override
            public void serviceCreationFailed(Class<?> type, Class<?> impl, Throwable exception)
            {
                // SLF4J treats the trailing Throwable as the exception to log with its stack
                // trace, not as a value for a third placeholder.
                log.error("Could not create service {} ({})", type.getName(), impl.getName(), exception);
            }
        });

        // When creation fails, the handler above only logs it, and the locator returns null here
        // instead of throwing.
        return locator.getService(RepositorySystem.class);
    }
}
