/*
 * Reports events of the Maven resolver's repository system to a print stream, one line per event.
 * Resolved and downloaded artifacts and resolved metadata are printed with the repository they
 * came from, as are missing descriptors and invalid metadata. Only these five callbacks are
 * overridden; every other event keeps the empty handling of AbstractRepositoryListener and prints
 * nothing.
 */
package ru.ralvotec.workspace.updater.maven;

import java.io.PrintStream;

import org.eclipse.aether.AbstractRepositoryListener;
import org.eclipse.aether.RepositoryEvent;

/**
 * Prints what the repository system resolves, downloads and misses to the console.
 */
public class ConsoleRepositoryListener extends AbstractRepositoryListener
{
    private final PrintStream out;

    public ConsoleRepositoryListener()
    {
        // Uses System.out as it is when the listener is created, so a later System.setOut does not
        // redirect this listener.
        this(System.out);
    }

    public ConsoleRepositoryListener(PrintStream out)
    {
        this.out = out;
    }

    @Override
    public void artifactResolved(RepositoryEvent event)
    {
        // Artifact and repository print through their toString, as the resolver defines it.
        out.println("Resolved artifact " + event.getArtifact() + " from " + event.getRepository());
    }

    @Override
    public void artifactDownloaded(RepositoryEvent event)
    {
        out.println("Downloaded artifact " + event.getArtifact() + " from " + event.getRepository());
    }

    @Override
    public void artifactDescriptorMissing(RepositoryEvent event)
    {
        out.println("Missing artifact descriptor for " + event.getArtifact());
    }

    @Override
    public void metadataResolved(RepositoryEvent event)
    {
        out.println("Resolved metadata " + event.getMetadata() + " from " + event.getRepository());
    }

    @Override
    public void metadataInvalid(RepositoryEvent event)
    {
        out.println("Invalid metadata " + event.getMetadata());
    }
}
