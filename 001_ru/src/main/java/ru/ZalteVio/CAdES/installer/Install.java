/*
 * Installs and removes the CAdES package's jar files as one package of the shared installer.
 * parseArgs must run before install or uninstall, because it supplies the settings used by every
 * copy and removal and can replace the default jar list. install copies the files in order and
 * undoes a partial copy, while uninstall removes every listed file. main does the same from the
 * command line through ShellInstaller.
 */
package ru.ZalteVio.CAdES.installer;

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
 * Установка библиотеки CAdES: копирование её jar-файлов.
 */
public class Install implements PackageInterface {

    public static final String PACKAGE_NICKNAME = "CAdES";

    /** Jar-файлы пакета. */
    public static final String[] ALL_JARS = {"CAdES.jar"};

    /** Устанавливаемые пакеты. */
    public static final Map ALL_INSTALL = new HashMap(1);

    static {
        // The map handed to ShellInstaller in main holds only this class, keyed by its name.
        ALL_INSTALL.put(Install.class.getName(), "true");
    }

    private GeneralSettingsInterface settings = null;
    private String[] files = ALL_JARS;

    public String nickname() {
        return PACKAGE_NICKNAME;
    }

    public void parseArgs(String[] argv, String[] newFileNameList, BitSet defaultArgs,
                          GeneralSettingsInterface newSettings) throws ArgumentException {
        settings = newSettings;
        if (newFileNameList != null) {
            files = newFileNameList;
        }
    }

    public void install() throws Exception {
        int copied = 0;
        try {
            // The counter lives outside the loop so the finally block knows how far copying got:
            // if the third of five files fails, copied is 2, files 0 and 1 are removed and the
            // exception still propagates.
            for (; copied < files.length; copied++) {
                JCPInstaller.copyFileWithCheck(files[copied], settings);
            }
        } finally {
            // When every file was copied, copied equals files.length and nothing is removed.
            if (copied < files.length) {
                for (int i = 0; i < copied; i++) {
                    FileTools.removeFile(files[i], settings);
                }
            }
        }
    }

    public void uninstall() throws Exception {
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

    public String depends() {
        // Names the packages this one needs, separated by a comma.
        return "Installer,JCP";
    }

    /**
     * Установка или удаление из командной строки (-install | -uninstall [-force] [-target папка]);
     * при ошибке код завершения 1.
     */
    public static void main(String[] argv) {
        // The code location is looked up inside doPrivileged, so the lookup runs with this code's
        // own permissions rather than its callers'.
        URL location = (URL) AccessController.doPrivileged(new InstallCodeLocation());
        if (!ShellInstaller.makeActionNoEx(location, ALL_INSTALL, ALL_JARS, argv)) {
            System.exit(1);
        }
    }
}
