package ru.ZalteVio.JCP.math;

import java.util.Arrays;

/**
 * Неотрицательное целое в виде массива 32-битных слов, младшее слово первым.
 */
public class BigIntr {

    public static final BigIntr ZERO = new BigIntr(new int[] {0});
    public static final BigIntr ONE = new BigIntr(new int[] {1});

    private final int[] words;

    /** Число из слов (массив копируется). */
    public BigIntr(int[] words) {
        this.words = words.clone();
    }

    /** Копия числа длиной size слов. */
    public BigIntr(BigIntr value, int size) {
        this.words = Arrays.copyOf(value.words, size);
    }

    public int[] getWords() {
        return words.clone();
    }

    /** Байты числа, младший байт первым, по 4 на слово. */
    public byte[] toByteArray() {
        byte[] out = new byte[words.length * 4];
        for (int i = 0; i < words.length; i++) {
            out[4 * i] = (byte) words[i];
            out[4 * i + 1] = (byte) (words[i] >>> 8);
            out[4 * i + 2] = (byte) (words[i] >>> 16);
            out[4 * i + 3] = (byte) (words[i] >>> 24);
        }
        return out;
    }

    public boolean isZero() {
        for (int w : words) {
            if (w != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BigIntr)) {
            return false;
        }
        int[] a = words;
        int[] b = ((BigIntr) obj).words;
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            if ((i < a.length ? a[i] : 0) != (i < b.length ? b[i] : 0)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int n = words.length;
        while (n > 0 && words[n - 1] == 0) {
            n--;
        }
        return Arrays.hashCode(Arrays.copyOf(words, n));
    }
}
