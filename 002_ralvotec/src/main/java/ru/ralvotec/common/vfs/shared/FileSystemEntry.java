package ru.ralvotec.common.vfs.shared;

import java.io.Serializable;

/**
 * File or directory of the virtual file system. Paths are absolute within the file system, with
 * "/" between names ("/a/b.txt"); the root's path is "".
 */
public class FileSystemEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String path;
    private String name;
    private boolean directory;
    private long size;
    private long lastModified;

    protected FileSystemEntry() {
    }

    public FileSystemEntry(String path, String name, boolean directory, long size, long lastModified) {
        this.path = path;
        this.name = name;
        this.directory = directory;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Size in bytes (0 for directories).
     */
    public long getSize() {
        return size;
    }

    /**
     * Last modification time in milliseconds since the epoch.
     */
    public long getLastModified() {
        return lastModified;
    }
}
