package ru.ZalteVio.JCP.tools;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Calendar;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Сведения о jar-файле, из которого загружен класс: сам файл и атрибуты манифеста.
 */
public class JarChecker {

    /** Кодирование хэшей элементов манифеста. */
    final Encoder encoder = new Encoder();

    /**
     * Jar-файл, из которого загружен класс.
     * @return null, если класс загружен не из jar-файла или файл не открывается.
     */
    public static JarFile getJAR(Class cls) {
        try {
            CodeSource cs = cls.getProtectionDomain().getCodeSource();
            URL url = cs == null ? null : cs.getLocation();
            if (url == null) {
                return null;
            }
            File file = new File(url.toURI());
            if (!file.isFile()) {
                return null;
            }
            return new JarFile(file);
        } catch (IOException | URISyntaxException | SecurityException | IllegalArgumentException e) {
            JCPLogger.ignoredException(e);
            return null;
        }
    }

    /** Атрибут главной секции манифеста jar-файла класса или значение по умолчанию. */
    public static String getFromManifest(Class cls, String key, String defaultValue) {
        JarFile jar = getJAR(cls);
        if (jar == null) {
            return defaultValue;
        }
        try {
            Manifest manifest = jar.getManifest();
            String value = manifest == null ? null : manifest.getMainAttributes().getValue(key);
            return value == null ? defaultValue : value.trim();
        } catch (IOException e) {
            JCPLogger.ignoredException(e);
            return defaultValue;
        } finally {
            try {
                jar.close();
            } catch (IOException ignored) {
                // только чтение
            }
        }
    }

    /** Год сборки: год даты изменения jar-файла класса (или текущий год). */
    public static int getYear(Class cls) {
        Calendar c = Calendar.getInstance();
        JarFile jar = getJAR(cls);
        if (jar != null) {
            c.setTimeInMillis(new File(jar.getName()).lastModified());
            try {
                jar.close();
            } catch (IOException ignored) {
                // только чтение
            }
        }
        return c.get(Calendar.YEAR);
    }
}
