package ru.ZalteVio.Install;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Копирование и удаление устанавливаемых файлов.
 */
public final class FileTools {

    private FileTools() {
    }

    /**
     * Копирует файл из папки источника в папку установки.
     * @throws IOException если файла нет или он уже установлен (без -force).
     */
    public static void copyFile(String fileName, GeneralSettingsInterface settings) throws IOException {
        File src = new File(settings.getSourceDir(), fileName);
        File dst = new File(settings.getTargetDir(), fileName);
        if (!src.isFile()) {
            throw new IOException("File not found: " + src);
        }
        if (dst.exists() && !settings.isForce()) {
            throw new IOException("File already exists: " + dst + " (use -force)");
        }
        settings.getTargetDir().mkdirs();
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Удаляет установленный файл (если он есть). */
    public static void removeFile(String fileName, GeneralSettingsInterface settings) throws IOException {
        File dst = new File(settings.getTargetDir(), fileName);
        if (dst.exists() && !dst.delete()) {
            throw new IOException("Cannot delete " + dst);
        }
    }
}
