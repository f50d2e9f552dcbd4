package ru.ralvotec.common.vfs;

import java.io.InputStream;
import java.util.List;

import ru.ralvotec.common.vfs.shared.FileSystemEntry;

/**
 * Backing store of a virtual file system. Paths are absolute within the store, with "/" between
 * names; "" is the root. Failures are reported as
 * {@link ru.ralvotec.common.vfs.shared.VirtualFileSystemException}.
 */
public interface Storage {

    /**
     * @return the entry, or null if nothing exists at the path
     */
    FileSystemEntry get(String path);

    /**
     * Entries directly inside the directory at the path.
     */
    List<FileSystemEntry> list(String path);

    /**
     * Creates the directory and any missing parents; an existing directory is kept.
     */
    FileSystemEntry createDirectory(String path);

    /**
     * Writes the content to the file, creating it and its parent directories, replacing an older
     * content.
     */
    FileSystemEntry write(String path, InputStream content);

    byte[] read(String path);

    /**
     * Deletes the file, or the directory with everything in it.
     */
    void delete(String path);
}
