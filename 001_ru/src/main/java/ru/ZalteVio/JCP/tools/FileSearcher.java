package ru.ZalteVio.JCP.tools;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/** Поиск файла в папках пути поиска. */
public final class FileSearcher {

    private FileSearcher() {
    }

    /**
     * @param path папки через разделитель путей
     * @return первый найденный файл
     * @throws IOException если файла нет ни в одной папке.
     */
    public static File find(String path, String fileName) throws IOException {
        for (StringTokenizer st = new StringTokenizer(path, File.pathSeparator); st.hasMoreTokens(); ) {
            File f = new File(st.nextToken(), fileName);
            if (f.isFile()) {
                return f;
            }
        }
        throw new IOException("File " + fileName + " is not found in " + path);
    }
}
