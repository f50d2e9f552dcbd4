package ru.ralvotec.common.vfs;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.ralvotec.common.vfs.shared.FileSystemEntry;

/**
 * File system with paths independent of where the files are kept (see {@link Storage}). Paths are
 * absolute, "/" or the platform separator between names; "" is the root. Failures are reported as
 * {@link ru.ralvotec.common.vfs.shared.VirtualFileSystemException}.
 */
public interface VirtualFileSystem {

    /**
     * @return the entry, or null if nothing exists at the path
     */
    FileSystemEntry get(String path);

    List<FileSystemEntry> list(String path);

    FileSystemEntry createDirectory(String path);

    /**
     * Creates an empty file (with its parent directories).
     */
    FileSystemEntry createFile(String path);

    FileSystemEntry write(String path, byte[] content);

    FileSystemEntry write(FileSystemEntry file, InputStream content);

    byte[] readBytes(FileSystemEntry file);

    void delete(FileSystemEntry entry);

    /**
     * Takes the lock on the path, waiting at most the given time; fails with
     * VirtualFileSystemException when the lock is not obtained in time.
     */
    FileLock lockFile(String path, long timeout, TimeUnit unit);
}
