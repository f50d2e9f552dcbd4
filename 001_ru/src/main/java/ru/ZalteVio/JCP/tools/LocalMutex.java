/*
 * Provides a lock shared by processes on one machine by holding an exclusive FileChannel lock on
 * name.lock in java.io.tmpdir. Inside a process, a NamedMutex keyed by that file's absolute path
 * is taken first. lock and tryLock take the NamedMutex, then open the file and lock it. release
 * undoes both in reverse order and is also the cleanup on any failure. raf and lock are non-null
 * only while the file lock is held.
 */
package ru.ZalteVio.JCP.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import ru.ZalteVio.JCP.KeyStore.MutexInterface;

/**
 * Блокировка между процессами одной машины: захват файла блокировки в папке
 * временных файлов; внутри процесса к ней добавляется NamedMutex того же имени.
 */
public class LocalMutex implements MutexInterface {

    /** Путь поиска файлов JCP. */
    public static final String SEARCH_PATH = "${java.home}${/}lib${:}${user.home}${:}${java.io.tmpdir}";

    private static final String DEFAULT_NAME = "JCP";

    /**
     * Created lazily by the synchronized getDefault, giving one shared instance for JCP.lock per
     * class loader.
     */
    private static LocalMutex defaultMutex;

    private final File file;
    private final NamedMutex inProcess;
    private RandomAccessFile raf;
    private FileLock lock;

    public LocalMutex(String name) {
        this.file = new File(System.getProperty("java.io.tmpdir"), name + ".lock");
        this.inProcess = NamedMutex.getInstance(file.getAbsolutePath());
    }

    /** Общая блокировка JCP. */
    public static synchronized LocalMutex getDefault() {
        if (defaultMutex == null) {
            defaultMutex = new LocalMutex(DEFAULT_NAME);
        }
        return defaultMutex;
    }

    public void lock() throws Exception {
        inProcess.lock();
        try {
            open();
            lock = raf.getChannel().lock();
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        }
    }

    public boolean tryLock() throws Exception {
        if (!inProcess.tryLock()) {
            return false;
        }
        try {
            open();
            // FileChannel.tryLock returns null when another process holds the lock; that case also
            // releases the in-process mutex and reports false.
            lock = raf.getChannel().tryLock();
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        }
        if (lock == null) {
            release();
            return false;
        }
        return true;
    }

    public void unlock() throws Exception {
        release();
    }

    public void unlockFinally() {
        release();
    }

    private void open() throws IOException {
        raf = new RandomAccessFile(file, "rw");
    }

    private void release() {
        try {
            // The file lock is released before the file is closed; clearing the fields and
            // unlocking the NamedMutex in finally still happen if closing fails.
            if (lock != null) {
                lock.release();
            }
            if (raf != null) {
                raf.close();
            }
        } catch (IOException e) {
            JCPLogger.ignoredException(e);
        } finally {
            lock = null;
            raf = null;
            inProcess.unlockFinally();
        }
    }
}
