package ru.ralvotec.common.vfs;

/**
 * Lock on one path of the virtual file system, released by {@link #close()}.
 */
public interface FileLock extends AutoCloseable {

    @Override
    void close();
}
