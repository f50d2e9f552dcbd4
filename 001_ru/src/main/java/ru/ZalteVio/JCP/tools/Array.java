package ru.ZalteVio.JCP.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Операции над массивами: преобразование байт в 32-битные слова (младший байт первым),
 * обращение порядка байт, затирание, чтение и запись файлов.
 */
public final class Array {

    private Array() {
    }

    /** Слова из байт, по 4 байта на слово, младший байт первым. */
    public static int[] toIntArray(byte[] bytes) {
        int[] out = new int[(bytes.length + 3) / 4];
        for (int i = 0; i < bytes.length; i++) {
            out[i >> 2] |= (bytes[i] & 0xFF) << ((i & 3) * 8);
        }
        return out;
    }

    public static byte[] toByteArray(int[] ints) {
        byte[] out = new byte[ints.length * 4];
        toByteArray(out, 0, ints, 0);
        return out;
    }

    /** Записывает слова ints начиная с inOffset в out начиная с outOffset. */
    public static void toByteArray(byte[] out, int outOffset, int[] ints, int inOffset) {
        for (int i = inOffset; i < ints.length; i++) {
            int v = ints[i];
            int o = outOffset + (i - inOffset) * 4;
            out[o] = (byte) v;
            out[o + 1] = (byte) (v >>> 8);
            out[o + 2] = (byte) (v >>> 16);
            out[o + 3] = (byte) (v >>> 24);
        }
    }

    /** Делит src на две части по len слов: первая в a, вторая в b. */
    public static void separate(int[] src, int[] a, int[] b, int len) {
        System.arraycopy(src, 0, a, 0, len);
        System.arraycopy(src, len, b, 0, len);
    }

    /** Обращает порядок байт на месте. */
    public static void invByteOrder(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte t = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = t;
        }
    }

    /** Обращает порядок байт на месте и возвращает тот же массив. */
    public static byte[] invByteOrderB(byte[] bytes) {
        invByteOrder(bytes);
        return bytes;
    }

    public static void clear(byte[] a) {
        if (a != null) {
            Arrays.fill(a, (byte) 0);
        }
    }

    public static void clear(char[] a) {
        if (a != null) {
            Arrays.fill(a, '\0');
        }
    }

    public static void clear(int[] a) {
        if (a != null) {
            Arrays.fill(a, 0);
        }
    }

    public static String toHexString(byte[] bytes) {
        return HexString.toHex(bytes);
    }

    public static String toHexLowString(byte[] bytes) {
        return HexString.toHex(bytes).toLowerCase();
    }

    public static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] out = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < out.length && (n = in.read(out, off, out.length - off)) > 0) {
                off += n;
            }
            return off == out.length ? out : Arrays.copyOf(out, off);
        }
    }

    public static byte[] readFile(String fileName) throws IOException {
        return readFile(new File(fileName));
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static void writeFile(String fileName, byte[] data) throws IOException {
        writeFile(new File(fileName), data);
    }
}
