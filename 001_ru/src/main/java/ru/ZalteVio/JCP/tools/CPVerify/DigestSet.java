/*
 * Holds an in-memory list of FileDigestInfo entries tied to one repository: readRepository
 * replaces the list from the repository and save writes it back. createDigests computes GOST
 * hashes through the JCP provider and stores them in the entries, while verify recomputes them and
 * compares them with the stored values; both set each entry's status and return whether every
 * entry passed. getFiles hands out the same entry objects the list holds, so hashes and statuses
 * set through the returned array are what save writes later.
 */
package ru.ZalteVio.JCP.tools.CPVerify;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ZalteVio.JCP.JCP;
import ru.ZalteVio.JCP.tools.Array;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Список контролируемых файлов с их хэшами ГОСТ Р 34.11-94 и хранилище, где он лежит:
 * создание хэшей, проверка файлов по ним, добавление и удаление файлов.
 */
public class DigestSet {

    private static final JCP provider = new JCP();

    private DigestRepository repository;
    private final List<FileDigestInfo> files = new ArrayList<FileDigestInfo>();

    public DigestSet(DigestRepository repository) {
        this.repository = repository;
    }

    public DigestRepository getRepository() {
        return repository;
    }

    public void setRepository(DigestRepository repository) {
        this.repository = repository;
    }

    public String getRepositoryPath() {
        return repository.getPath();
    }

    public boolean repositoryExists() {
        return repository.exists();
    }

    public boolean isReadable() {
        return repository.isReadable();
    }

    public boolean isWritable() {
        return repository.isWritable();
    }

    public boolean isEmpty() {
        return files.isEmpty();
    }

    public FileDigestInfo[] getFiles() {
        return files.toArray(new FileDigestInfo[files.size()]);
    }

    /** Заменяет список файлов прочитанным из хранилища. */
    public FileDigestInfo[] readRepository() throws CPVerifyException {
        // The repository is read before the list is cleared, so a failing read leaves the current
        // list unchanged.
        FileDigestInfo[] read = repository.read();
        files.clear();
        files.addAll(Arrays.asList(read));
        return getFiles();
    }

    /** Записывает список в хранилище. @return true */
    public boolean save() throws CPVerifyException {
        repository.write(getFiles());
        return true;
    }

    /** Добавляет файлы, которых ещё нет в списке (без хэша). */
    public void addFiles(File[] add) {
        for (File f : add) {
            boolean present = false;
            for (FileDigestInfo info : files) {
                // Entries hold absolute files, so f is made absolute before comparing; a file
                // repeated within add is added only once, because the list already holds the first
                // copy when the second is checked.
                present |= info.getFile().equals(f.getAbsoluteFile());
            }
            if (!present) {
                files.add(new FileDigestInfo(f, null));
            }
        }
    }

    /** Удаляет файлы с этими номерами списка. */
    public void removeFiles(int[] indices) {
        List<FileDigestInfo> remove = new ArrayList<FileDigestInfo>();
        // Entries are collected before removal so that removing one does not shift the indices of
        // the rest; an index out of range throws before anything is removed.
        for (int i : indices) {
            remove.add(files.get(i));
        }
        // FileDigestInfo does not override equals, so removeAll removes exactly the collected
        // objects.
        files.removeAll(remove);
    }

    private static String digest(File file) throws IOException, GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(JCP.GOST_DIGEST_NAME, provider);
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return Array.toHexString(md.digest());
    }

    /** Хэши всех файлов. @return все ли файлы прочитаны */
    public boolean createAllDigests() {
        return createDigests(getFiles());
    }

    /** Хэши данных файлов. @return все ли файлы прочитаны */
    public boolean createDigests(FileDigestInfo[] infos) {
        boolean ok = true;
        for (FileDigestInfo info : infos) {
            try {
                info.setDigest(digest(info.getFile()));
                info.setStatus(VerifyEntry.STATUS_OK);
            } catch (IOException | GeneralSecurityException e) {
                JCPLogger.ignoredException(e);
                // A failed read counts as DELETED if the file is gone and as ERROR otherwise; the
                // loop goes on with the remaining entries.
                info.setStatus(info.getFile().exists() ? VerifyEntry.STATUS_ERROR : VerifyEntry.STATUS_DELETED);
                ok = false;
            }
        }
        return ok;
    }

    /** Проверка всех файлов. @return все ли совпали */
    public boolean verifyAll() {
        return verify(getFiles());
    }

    /** Проверка данных файлов по сохранённым хэшам. @return все ли совпали */
    public boolean verify(FileDigestInfo[] infos) {
        boolean ok = true;
        for (FileDigestInfo info : infos) {
            // Order matters: a missing file is DELETED even without a stored hash, and an entry
            // with no hash is UNKNOWN without reading the file.
            if (!info.getFile().exists()) {
                info.setStatus(VerifyEntry.STATUS_DELETED);
                ok = false;
            } else if (info.getDigest() == null) {
                info.setStatus(VerifyEntry.STATUS_UNKNOWN);
                ok = false;
            } else {
                try {
                    // Compared ignoring case, so a hash stored in lower case still matches the hex
                    // text produced here.
                    boolean same = info.getDigest().equalsIgnoreCase(digest(info.getFile()));
                    info.setStatus(same ? VerifyEntry.STATUS_OK : VerifyEntry.STATUS_ERROR);
                    ok &= same;
                } catch (IOException | GeneralSecurityException e) {
                    JCPLogger.ignoredException(e);
                    info.setStatus(VerifyEntry.STATUS_ERROR);
                    ok = false;
                }
            }
        }
        return ok;
    }
}
