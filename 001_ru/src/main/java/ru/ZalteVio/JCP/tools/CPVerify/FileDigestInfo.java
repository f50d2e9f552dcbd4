package ru.ZalteVio.JCP.tools.CPVerify;

import java.io.File;

/**
 * Файл под контролем целостности: путь, сохранённый хэш (ГОСТ Р 34.11-94, шестнадцатеричный)
 * и состояние последней проверки.
 */
public class FileDigestInfo implements VerifyEntry {

    private final File file;
    private String digest;
    private int status = STATUS_UNKNOWN;

    public FileDigestInfo(File file, String digest) {
        this.file = file.getAbsoluteFile();
        this.digest = digest;
    }

    public File getFile() {
        return file;
    }

    /** Сохранённый хэш или null. */
    public String getDigest() {
        return digest;
    }

    void setDigest(String digest) {
        this.digest = digest;
    }

    public int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
