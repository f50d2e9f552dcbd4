/*
 * Rewrites a properties file through a PropertyInterface handler. All lines are read as ISO-8859-1
 * and split into logical entries, each with its continuation lines. Each entry is parsed with
 * Properties.load and passed to the handler with its key, value and raw lines. Blank and comment
 * lines go through with a null key. The handler writes to a .tmp file, which then replaces the
 * original. simpleProcess and saveConvert are helpers for handlers that copy lines or write new
 * entries.
 */
package ru.ZalteVio.Install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Перезапись файла свойств построчно: каждое свойство (с его строками-продолжениями)
 * передаётся обработчику, который пишет его заново или меняет.
 */
public class PropertyTools {

    private final PropertyInterface handler;

    public PropertyTools(PropertyInterface handler) {
        this.handler = handler;
    }

    /** Перезаписывает файл через обработчик. */
    public void parseProperties(File file) throws IOException {
        // The whole file is read before writing starts, so the original is not touched until the
        // temporary file is complete.
        List<String> all = new ArrayList<String>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = in.readLine()) != null) {
                all.add(line);
            }
        }
        // The temporary file sits beside the original; an existing file of that name is
        // overwritten.
        File tmp = new File(file.getPath() + ".tmp");
        try (BufferedWriter bo = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.ISO_8859_1))) {
            int i = 0;
            while (i < all.size()) {
                List<String> group = new ArrayList<String>();
                String line = all.get(i++);
                group.add(line);
                String trimmed = line.trim();
                // Blank and comment lines are passed alone and never joined, even if they end in a
                // backslash.
                if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                    handler.processLine(bo, null, null, group.toArray(new String[0]));
                    continue;
                }
                // Collects continuation lines. At end of file it stops even if the last line still
                // ends in an odd backslash.
                while (continues(line) && i < all.size()) {
                    line = all.get(i++);
                    group.add(line);
                }
                StringBuilder text = new StringBuilder();
                for (String g : group) {
                    text.append(g).append('\n');
                }
                // Each entry is parsed on its own, so escapes and continuations follow the
                // Properties rules. For example, the lines "k=one \" and "two" yield key "k" with
                // value "one two".
                Properties p = new Properties();
                p.load(new java.io.StringReader(text.toString()));
                // An entry that yields no property gets a null key and a null value, like a
                // comment.
                String key = p.isEmpty() ? null : (String) p.keys().nextElement();
                handler.processLine(bo, key, key == null ? null : p.getProperty(key),
                        group.toArray(new String[0]));
            }
            handler.endProcess(bo);
        }
        // Either a failed delete or a failed rename is reported as an IOException.
        if (!file.delete() || !tmp.renameTo(file)) {
            throw new IOException("Cannot replace " + file);
        }
    }

    /**
     * An odd count of trailing backslashes means the line continues, since each pair is one
     * escaped backslash. For example, "x\" gives 1 and true, while "x\\" gives 2 and false.
     */
    private static boolean continues(String line) {
        int n = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            n++;
        }
        return n % 2 == 1;
    }

    /** Пишет строки без изменений. */
    public static void simpleProcess(BufferedWriter bo, String[] lines) throws IOException {
        for (String line : lines) {
            bo.write(line);
            bo.newLine();
        }
    }

    /** Запись ключа или значения в форме файла свойств (экранирование). */
    public static String saveConvert(String s, boolean escapeSpace) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case ' ':
                    sb.append(i == 0 || escapeSpace ? "\\ " : " ");
                    break;
                case '\\': sb.append("\\\\"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\f': sb.append("\\f"); break;
                case '=': case ':': case '#': case '!':
                    sb.append('\\').append(c);
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
