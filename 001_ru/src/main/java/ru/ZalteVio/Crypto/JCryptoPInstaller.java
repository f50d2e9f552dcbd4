/*
 * Installs or removes this package's jar files through the shared installer.
 * ShellInstaller.makeAction creates the class by reflection and calls parseArgs to supply the
 * settings and the file list, then calls install or uninstall. install copies the files one by one
 * and removes the copied ones again if any copy fails. main runs the whole action from the command
 * line for the jars found next to this class.
 */
package ru.ZalteVio.Crypto;

import java.net.URL;
import java.security.AccessController;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import ru.ZalteVio.Install.ArgumentException;
import ru.ZalteVio.Install.FileTools;
import ru.ZalteVio.Install.GeneralSettingsInterface;
import ru.ZalteVio.Install.PackageInterface;
import ru.ZalteVio.Install.ShellInstaller;
import ru.ZalteVio.JCP.Install.JCPInstaller;

/**
 * Установка провайдера шифрования "Crypto": копирование его jar-файлов.
 */
public class JCryptoPInstaller implements PackageInterface {

    public static final String PACKAGE_NICKNAME = "JCryptoP";

    /** Jar-файлы пакета. */
    public static final String[] installOptions = {"JCryptoP.jar"};

    /** Устанавливаемые пакеты. */
    public static final Map installTarget = new HashMap(1);

    static {
        // makeAction reads only the keys of this map, as class names to instantiate; the value is
        // not used there.
        installTarget.put(JCryptoPInstaller.class.getName(), "true");
    }

    /**
     * Null until parseArgs runs; install and uninstall depend on it for the source and target
     * folders.
     */
    private GeneralSettingsInterface settings = null;
    private String[] files = installOptions;

    public String nickname() {
        return PACKAGE_NICKNAME;
    }

    public void parseArgs(String[] argv, String[] newFileNameList, BitSet defaultArgs,
                          GeneralSettingsInterface newSettings) throws ArgumentException {
        settings = newSettings;
        if (newFileNameList != null) {
            // A null list keeps the default jar names.
            files = newFileNameList;
        }
    }

    /**
     * copied counts successful copies. If a copy throws, copied stays below files.length, so the
     * finally block deletes the files already copied, and then the exception propagates. Example:
     * with three files where the second fails, copied is 1 and only the first is removed. An
     * IOException from a removal in finally would replace the original exception.
     */
    public void install() throws Exception {
        int copied = 0;
        try {
            for (; copied < files.length; copied++) {
                JCPInstaller.copyFileWithCheck(files[copied], settings);
            }
        } finally {
            if (copied < files.length) {
                for (int i = 0; i < copied; i++) {
                    FileTools.removeFile(files[i], settings);
                }
            }
        }
    }

    public void uninstall() throws Exception {
        // removeFile skips files that are not present, so uninstalling twice does not fail.
        for (String f : files) {
            FileTools.removeFile(f, settings);
        }
    }

    public String[] options() {
        return new String[] {};
    }

    public String[] optionsAnnotation() {
        return new String[] {};
    }

    /**
     * Names the packages that must be installed before this one.
     */
    public String depends() {
        return "Installer,JCP";
    }

    /**
     * Установка или удаление из командной строки (-install | -uninstall [-force] [-target папка]);
     * при ошибке код завершения 1.
     */
    public static void main(String[] args) {
        // The location is looked up in a privileged action; makeActionNoEx turns a null result
        // into a reported failure.
        URL location = (URL) AccessController.doPrivileged(new JCryptoPInstallerLocation());
        if (!ShellInstaller.makeActionNoEx(location, installTarget, installOptions, args)) {
            System.exit(1);
        }
    }
}
