package ru.ZalteVio.Install;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Установщик пакетов из командной строки:
 * <pre>-install | -uninstall [-force] [-removeSettings] [-target папка]</pre>
 * Пакеты - классы {@link PackageInterface}, их jar-файлы берутся из папки,
 * где лежит установщик, и копируются в папку установки (по умолчанию lib Java, с которой запущен установщик:
 * Java 9 и новее не запускается, если есть lib/ext).
 * Установленные пакеты записываются в системные настройки.
 */
public final class ShellInstaller implements GeneralSettingsInterface {

    private static final String PREF_INSTALLED = "ShellInstaller_class_installed_";

    private final File sourceDir;
    private File targetDir = new File(System.getProperty("java.home"), "lib");
    private boolean install;
    private boolean uninstall;
    private boolean force;
    private boolean removeSettings;

    private ShellInstaller(File sourceDir) {
        this.sourceDir = sourceDir;
    }

    public File getSourceDir() {
        return sourceDir;
    }

    public File getTargetDir() {
        return targetDir;
    }

    public boolean isRemoveSettings() {
        return removeSettings;
    }

    public boolean isForce() {
        return force;
    }

    /** Разбор общих ключей; их номера отмечаются в возвращаемом наборе. */
    private BitSet parseArgs(String[] argv) throws ArgumentException {
        BitSet known = new BitSet(argv.length);
        for (int i = 0; i < argv.length; i++) {
            String a = argv[i];
            if ("-install".equalsIgnoreCase(a)) {
                install = true;
            } else if ("-uninstall".equalsIgnoreCase(a)) {
                uninstall = true;
            } else if ("-force".equalsIgnoreCase(a)) {
                force = true;
            } else if ("-removeSettings".equalsIgnoreCase(a)) {
                removeSettings = true;
            } else if ("-target".equalsIgnoreCase(a)) {
                if (i + 1 >= argv.length) {
                    throw new ArgumentException("-target needs a folder");
                }
                known.set(i);
                targetDir = new File(argv[++i]);
            } else {
                continue;
            }
            known.set(i);
        }
        if (install == uninstall) {
            throw new ArgumentException("Use -install or -uninstall");
        }
        return known;
    }

    private static File folderOf(URL location) throws ArgumentException {
        if (location == null) {
            throw new ArgumentException("Installer location is unknown");
        }
        try {
            File f = new File(location.toURI());
            return f.isFile() ? f.getParentFile() : f;
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new ArgumentException("Installer location is not a file: " + location);
        }
    }

    /**
     * Устанавливает или удаляет пакеты.
     * @param location расположение установщика (папка или jar-файл)
     * @param registeredClasses имена классов пакетов (ключи)
     * @param jars jar-файлы пакетов
     * @param argv ключи командной строки
     */
    public static void makeAction(URL location, Map registeredClasses, String[] jars, String[] argv)
            throws BackingStoreException, IOException, ArgumentException {
        ShellInstaller settings = new ShellInstaller(folderOf(location));
        BitSet known = settings.parseArgs(argv);
        Preferences prefs = Preferences.systemNodeForPackage(ShellInstaller.class);
        for (Iterator it = registeredClasses.keySet().iterator(); it.hasNext(); ) {
            String className = (String) it.next();
            PackageInterface pkg;
            try {
                pkg = (PackageInterface) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new ArgumentException("Not an installable package: " + className);
            }
            pkg.parseArgs(argv, jars, (BitSet) known.clone(), settings);
            try {
                if (settings.install) {
                    pkg.install();
                    prefs.put(PREF_INSTALLED + pkg.nickname(), className);
                } else {
                    pkg.uninstall();
                    prefs.remove(PREF_INSTALLED + pkg.nickname());
                }
            } catch (IOException | BackingStoreException | ArgumentException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(pkg.nickname() + ": " + e.getMessage(), e);
            }
        }
        prefs.flush();
    }

    /**
     * То же, что makeAction, но ошибка только печатается.
     * @return true при успехе
     */
    public static boolean makeActionNoEx(URL location, Map registeredClasses, String[] jars, String[] argv) {
        try {
            makeAction(location, registeredClasses, jars, argv);
            return true;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return false;
        }
    }
}
