/*
 * Keeps the hash list as UTF-8 text in one file given by an absolute path; reading and writing
 * replace the whole file content, and I/O errors are rethrown as CPVerifyException prefixed with
 * the path.
 */
package ru.ZalteVio.JCP.tools.CPVerify;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Хранилище хэшей в файле (обычно *.cpv).
 */
public class FileDigestRepository extends DigestRepository {

    private final File file;

    public FileDigestRepository(File file) {
        this.file = file.getAbsoluteFile();
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file.isFile();
    }

    public boolean isReadable() {
        return file.canRead();
    }

    public boolean isWritable() {
        // A file that does not exist yet counts as writable when its parent directory is writable,
        // so a new repository can be created there.
        return exists() ? file.canWrite() : file.getParentFile() != null && file.getParentFile().canWrite();
    }

    public String getPath() {
        return file.getPath();
    }

    protected String readText() throws CPVerifyException {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CPVerifyException(file + ": " + e.getMessage(), e);
        }
    }

    protected void writeText(String text) throws CPVerifyException {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CPVerifyException(file + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two repositories are equal when they point to the same absolute path.
        return obj instanceof FileDigestRepository && file.equals(((FileDigestRepository) obj).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
