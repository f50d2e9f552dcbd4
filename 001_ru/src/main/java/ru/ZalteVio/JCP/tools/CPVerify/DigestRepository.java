/*
 * Stores the list of checked files with their hashes as plain text, one "hash TAB path" line per
 * file, and leaves where that text lives to subclasses through readText and writeText. read parses
 * the text back into FileDigestInfo objects and write produces it, so a file without a hash
 * round-trips through the "-" marker.
 */
package ru.ZalteVio.JCP.tools.CPVerify;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Хранилище хэшей контролируемых файлов. Запись - строка "хэш&lt;TAB&gt;путь"; файл без хэша
 * записывается с хэшем "-".
 */
public abstract class DigestRepository {

    private static final String NO_DIGEST = "-";

    public abstract boolean exists();

    public abstract boolean isReadable();

    public abstract boolean isWritable();

    /** Путь хранилища для показа. */
    public abstract String getPath();

    protected abstract String readText() throws CPVerifyException;

    protected abstract void writeText(String text) throws CPVerifyException;

    /** @throws CPVerifyException если хранилище не читается или испорчено. */
    public FileDigestInfo[] read() throws CPVerifyException {
        List<FileDigestInfo> list = new ArrayList<FileDigestInfo>();
        try (BufferedReader in = new BufferedReader(new StringReader(readText()))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Blank lines, including a trailing one, are skipped.
                if (line.trim().length() == 0) {
                    continue;
                }
                // Only the first tab splits the line, so a path may contain tabs; for
                // "AB12\t/opt/a.jar" the hash is "AB12" and the file is /opt/a.jar. A line with no
                // tab stops the whole read.
                int tab = line.indexOf('\t');
                if (tab < 0) {
                    throw new CPVerifyException("Invalid repository line: " + line);
                }
                String digest = line.substring(0, tab);
                list.add(new FileDigestInfo(new File(line.substring(tab + 1)), NO_DIGEST.equals(digest) ? null : digest));
            }
        } catch (IOException e) {
            throw new CPVerifyException(e.getMessage(), e);
        }
        return list.toArray(new FileDigestInfo[list.size()]);
    }

    /** @throws CPVerifyException если хранилище не записывается. */
    public void write(FileDigestInfo[] files) throws CPVerifyException {
        StringBuilder sb = new StringBuilder();
        for (FileDigestInfo f : files) {
            sb.append(f.getDigest() == null ? NO_DIGEST : f.getDigest()).append('\t').append(f.getFile().getPath()).append('\n');
        }
        writeText(sb.toString());
    }
}
