/*
 * Implements the virtual file system by normalizing every path and passing it to the Storage.
 * Paths taken from entries are normalized again before use. Byte arrays are wrapped in streams,
 * and createFile writes zero bytes. For lockFile, one ReentrantLock per normalized path is kept in
 * a concurrent map; an entry is added on first use, and the returned FileLock unlocks that same
 * lock.
 */
package ru.ralvotec.common.vfs.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import ru.ralvotec.common.vfs.FileLock;
import ru.ralvotec.common.vfs.Storage;
import ru.ralvotec.common.vfs.VirtualFileSystem;
import ru.ralvotec.common.vfs.shared.FileSystemEntry;
import ru.ralvotec.common.vfs.shared.VirtualFileSystemException;

/**
 * Virtual file system over a {@link Storage}. Path locks are held within this instance (one JVM).
 */
public class DefaultVirtualFileSystem implements VirtualFileSystem {

    private final Storage storage;
    private final ConcurrentMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public DefaultVirtualFileSystem(Storage storage) {
        this.storage = storage;
    }

    /**
     * "\a\b\" and "a/b" both give "/a/b"; the root ("", "/") gives "".
     */
    static String normalize(String path) {
        // Null counts as the root, and backslashes become slashes so both separators give the same
        // key.
        String result = path == null ? "" : path.replace('\\', '/');
        // Trailing slashes are stripped one at a time, so "/" and "//" both end as "".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        // Only a non-empty result gets the leading slash, which keeps the root as "" rather than
        // "/".
        if (!result.isEmpty() && !result.startsWith("/")) {
            result = "/" + result;
        }
        return result;
    }

    @Override
    public FileSystemEntry get(String path) {
        return storage.get(normalize(path));
    }

    @Override
    public List<FileSystemEntry> list(String path) {
        return storage.list(normalize(path));
    }

    @Override
    public FileSystemEntry createDirectory(String path) {
        return storage.createDirectory(normalize(path));
    }

    @Override
    public FileSystemEntry createFile(String path) {
        // Goes through the ordinary write, so missing parent directories are created as well.
        return write(path, new byte[0]);
    }

    @Override
    public FileSystemEntry write(String path, byte[] content) {
        return storage.write(normalize(path), new ByteArrayInputStream(content));
    }

    @Override
    public FileSystemEntry write(FileSystemEntry file, InputStream content) {
        // Closes the caller's stream after the write, also when it fails. Storage.write declares
        // no IOException, so one caught here comes from close.
        try (InputStream in = content) {
            return storage.write(normalize(file.getPath()), in);
        } catch (IOException e) {
            throw new VirtualFileSystemException("Could not write file [" + file.getPath() + "]", e);
        }
    }

    @Override
    public byte[] readBytes(FileSystemEntry file) {
        return storage.read(normalize(file.getPath()));
    }

    @Override
    public void delete(FileSystemEntry entry) {
        storage.delete(normalize(entry.getPath()));
    }

    @Override
    public FileLock lockFile(String path, long timeout, TimeUnit unit) {
        String key = normalize(path);
        // computeIfAbsent gives concurrent first callers for a path the same lock object, and
        // "a/b" and "\a\b" share it because the key is normalized.
        ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
        try {
            // A timeout of zero or less makes tryLock return at once without waiting.
            if (!lock.tryLock(timeout, unit)) {
                throw new VirtualFileSystemException("Timed out waiting for the lock on [" + key + "]");
            }
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before the unchecked exception is thrown.
            Thread.currentThread().interrupt();
            throw new VirtualFileSystemException("Interrupted while waiting for the lock on [" + key + "]", e);
        }
        // close calls unlock, which throws IllegalMonitorStateException on a thread that does not
        // hold the lock. The lock is reentrant, so a thread that locks a path twice must close
        // twice.
        return lock::unlock;
    }
}
