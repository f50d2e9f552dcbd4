/*
 * Reports the resolver's file transfers to a print stream: the start, success with byte count,
 * failure and corruption of each transfer, each on one line naming the resource's full URL. The
 * request type picks the wording: "Uploading" and "Uploaded" for PUT, "Downloading" and
 * "Downloaded" for any other type. Progress events are not overridden and print nothing.
 */
package ru.ralvotec.workspace.updater.maven;

import java.io.PrintStream;

import org.eclipse.aether.transfer.AbstractTransferListener;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.transfer.TransferResource;

/**
 * Prints the start, end and failures of repository transfers to the console.
 */
public class ConsoleTransferListener extends AbstractTransferListener
{
    private final PrintStream out;

    public ConsoleTransferListener()
    {
        // Takes System.out as it is at construction; a later System.setOut does not affect this
        // listener.
        this(System.out);
    }

    public ConsoleTransferListener(PrintStream out)
    {
        this.out = out;
    }

    @Override
    public void transferInitiated(TransferEvent event)
    {
        String action = event.getRequestType() == TransferEvent.RequestType.PUT ? "Uploading" : "Downloading";
        out.println(action + ": " + url(event.getResource()));
    }

    @Override
    public void transferSucceeded(TransferEvent event)
    {
        String action = event.getRequestType() == TransferEvent.RequestType.PUT ? "Uploaded" : "Downloaded";
        // Prints the bytes actually transferred, e.g. "Downloaded: <url> (2048 B)".
        out.println(action + ": " + url(event.getResource()) + " (" + event.getTransferredBytes() + " B)");
    }

    @Override
    public void transferFailed(TransferEvent event)
    {
        // The exception is printed through its toString, giving its class and message on the same
        // line.
        out.println("Transfer failed: " + url(event.getResource()) + ": " + event.getException());
    }

    @Override
    public void transferCorrupted(TransferEvent event)
    {
        out.println("Transfer corrupted: " + url(event.getResource()) + ": " + event.getException());
    }

    private static String url(TransferResource resource)
    {
        // Concatenates the two parts with no separator added, so any slash between them must
        // already be in the repository URL or the resource name.
        return resource.getRepositoryUrl() + resource.getResourceName();
    }
}
