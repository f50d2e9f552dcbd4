/*
 * Reads and writes integrity-check settings through static helpers: which repository to use lives
 * in the system preferences node, while the last folders chosen for files and for the repository
 * live in the user node. Each call builds a fresh JCPPref, so nothing is cached between calls.
 * Writes to the system node go through write, which refuses when that node cannot be written.
 */
package ru.ZalteVio.JCP.tools.CPVerify;

import java.io.File;

import ru.ZalteVio.JCP.pref.JCPPref;

/**
 * Настройки контроля целостности: где хранилище хэшей (настройки JCP или файл) и последние
 * папки выбора файлов. Менять хранилище можно, если системные настройки записываются.
 */
public final class VerifySettings {

    private static final String KEY_PREF_REPOSITORY = "VerifySettings_class_prefRepository";
    private static final String KEY_REPOSITORY_PATH = "VerifySettings_class_repositoryPath";
    private static final String KEY_FILES_DIR = "VerifySettings_class_filesDirectory";
    private static final String KEY_REPOSITORY_DIR = "VerifySettings_class_repositoryDirectory";

    private VerifySettings() {
    }

    private static JCPPref sys() {
        return new JCPPref(VerifySettings.class);
    }

    private static JCPPref user() {
        return JCPPref.getUser(VerifySettings.class);
    }

    public static boolean isPrefRepository() {
        // With nothing stored, the default "true" selects the preferences repository; any stored
        // text other than "true" (ignoring case) selects the file repository.
        return Boolean.parseBoolean(sys().get(KEY_PREF_REPOSITORY, "true"));
    }

    public static String getRepositoryPath() {
        return sys().get(KEY_REPOSITORY_PATH, "");
    }

    public static boolean isChangeAllowed() {
        return sys().isWriteAvailable();
    }

    /** @throws CPVerifyException если настройки не записываются. */
    public static void setPrefRepository() throws CPVerifyException {
        write(KEY_PREF_REPOSITORY, "true");
    }

    /** @throws CPVerifyException если настройки не записываются. */
    public static void setRepositoryPath(String path) throws CPVerifyException {
        write(KEY_REPOSITORY_PATH, path);
        // The path is written before the flag, so if the path cannot be written the selection
        // stays as it was.
        write(KEY_PREF_REPOSITORY, "false");
    }

    private static void write(String key, String value) throws CPVerifyException {
        JCPPref pref = sys();
        if (!pref.isWriteAvailable()) {
            throw new CPVerifyException("The settings cannot be written");
        }
        pref.put(key, value);
    }

    public static File getFilesDirectory() {
        // Falls back to the working directory when no folder is stored.
        return new File(user().get(KEY_FILES_DIR, System.getProperty("user.dir")));
    }

    public static void setFilesDirectory(File dir) {
        user().put(KEY_FILES_DIR, dir.getPath());
    }

    public static File getRepositoryDirectory() {
        return new File(user().get(KEY_REPOSITORY_DIR, System.getProperty("user.dir")));
    }

    public static void setRepositoryDirectory(File dir) {
        user().put(KEY_REPOSITORY_DIR, dir.getPath());
    }
}
