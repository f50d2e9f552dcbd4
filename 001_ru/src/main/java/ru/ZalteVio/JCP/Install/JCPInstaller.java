package ru.ZalteVio.JCP.Install;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

import ru.ZalteVio.Install.FileTools;
import ru.ZalteVio.Install.GeneralSettingsInterface;

/**
 * Установка файлов пакетов JCP.
 */
public final class JCPInstaller {

    private JCPInstaller() {
    }

    /**
     * Копирует jar-файл пакета в папку установки, проверив, что он открывается
     * и его подписанные элементы не испорчены.
     * @throws IOException если файл повреждён или не копируется.
     */
    public static void copyFileWithCheck(String fileName, GeneralSettingsInterface settings) throws IOException {
        File src = new File(settings.getSourceDir(), fileName);
        try (JarFile jar = new JarFile(src, true)) {
            byte[] buf = new byte[8192];
            for (java.util.Enumeration<java.util.jar.JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                try (java.io.InputStream in = jar.getInputStream(en.nextElement())) {
                    while (in.read(buf) >= 0) {
                        // чтение проверяет хэш элемента по манифесту
                    }
                }
            }
        } catch (SecurityException e) {
            throw new IOException("Damaged file " + src + ": " + e.getMessage(), e);
        }
        FileTools.copyFile(fileName, settings);
    }
}
