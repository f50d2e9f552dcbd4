/*
 * Helpers that set up Maven Resolver: a repository system from ManualRepositorySystemFactory, and
 * a session whose local repository and update policy are fixed here. Callers create the system
 * first and pass it to the session factory, which uses it to build the local repository manager.
 */
package ru.ralvotec.workspace.updater.maven;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.repository.LocalRepository;

public class Maven
{

    public static RepositorySystem newRepositorySystem()
    {
        return ManualRepositorySystemFactory.newRepositorySystem();
    }

    public static DefaultRepositorySystemSession newRepositorySystemSession(RepositorySystem system)
    {
        // Overload that produces no console output.
        return newRepositorySystemSession(system, false);
    }

    public static DefaultRepositorySystemSession newRepositorySystemSession(RepositorySystem system, boolean debug)
    {
        DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();
        // The "always" policy makes each resolution recheck remote repositories instead of relying
        // on cached metadata.
        session.setUpdatePolicy("always");

        // The path comes from the workspace.updater.maven.local system property. Without it, the
        // path falls back to a directory relative to the process working directory.
        LocalRepository localRepo           = new LocalRepository(System.getProperty("workspace.updater.maven.local", ".updates/.m2/repository/"));
        session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, localRepo));
        if (debug) {
            // Debug mode attaches console listeners for transfers and repository events.
            session.setTransferListener(new ConsoleTransferListener());
            session.setRepositoryListener(new ConsoleRepositoryListener());
        }
        return session;
    }

}
