package ru.ZalteVio.JCP.math;

import java.math.BigInteger;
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

    private static final BigInteger THREE = BigInteger.valueOf(3);
    private static final BigInteger TWELVE = BigInteger.valueOf(12);

    // Модульная арифметика точек кривой (EllipticPoint). Массивы w - рабочая память
    // вызывающего, здесь не нужная.

    /** Число как неотрицательное BigInteger. */
    private BigInteger big() {
        byte[] le = toByteArray();
        byte[] be = new byte[le.length + 1];
        for (int i = 0; i < le.length; i++) {
            be[be.length - 1 - i] = le[i];
        }
        return new BigInteger(be);
    }

    /** Записывает значение в слова числа (старшие слова, не вмещающиеся в длину, отбрасываются). */
    private void set(BigInteger v) {
        Arrays.fill(words, 0);
        for (int i = 0; i < words.length; i++) {
            words[i] = v.intValue();
            v = v.shiftRight(32);
        }
    }

    private static BigIntr of(BigInteger v, int size) {
        BigIntr r = new BigIntr(new int[size]);
        r.set(v);
        return r;
    }

    /** Обнуляет число. */
    public void clear() {
        Arrays.fill(words, 0);
    }

    /** Копирует значение v в это число. */
    public void a(BigIntr v) {
        set(v.big());
    }

    /** Произведение this * y по модулю m (e - константа умножения кривой, здесь не нужна). */
    public BigIntr a(BigIntr y, BigIntr m, int e) {
        return of(big().multiply(y.big()).mod(m.big()), m.words.length);
    }

    /** Разность this - y по модулю m. */
    public BigIntr subCSP(BigIntr y, BigIntr m) {
        return of(big().subtract(y.big()).mod(m.big()), m.words.length);
    }

    /** Вычет числа по модулю m. */
    public BigIntr modCSP(BigIntr m) {
        return of(big().mod(m.big()), m.words.length);
    }

    /** Обратный элемент по модулю m. */
    public BigIntr euclidInverse256(BigIntr m) {
        return of(big().modInverse(m.big()), m.words.length);
    }

    /** Число значащих бит. */
    public int getBitLength() {
        return big().bitLength();
    }

    /** Установлен ли бит номер bit. */
    public boolean a(int bit) {
        return bit / 32 < words.length && (words[bit / 32] >>> (bit % 32) & 1) != 0;
    }

    /** Четыре бита слова word, начиная с бита shift. */
    public int a(int word, int shift) {
        return words[word] >>> shift & 0xF;
    }

    /** r = x * y mod m. */
    public static void a(BigIntr r, BigIntr x, BigIntr y, BigIntr m, int e, long[] w) {
        r.set(x.big().multiply(y.big()).mod(m.big()));
    }

    /** r = x * x mod m. */
    public static void a(BigIntr r, BigIntr x, BigIntr m, int e, long[] w) {
        r.set(x.big().multiply(x.big()).mod(m.big()));
    }

    /** r = x - y mod m. */
    public static void a(BigIntr r, BigIntr x, BigIntr y, BigIntr m) {
        r.set(x.big().subtract(y.big()).mod(m.big()));
    }

    /** r = x + y mod m. */
    public static void b(BigIntr r, BigIntr x, BigIntr y, BigIntr m) {
        r.set(x.big().add(y.big()).mod(m.big()));
    }

    /** r = 2 * x mod m. */
    public static void a(BigIntr r, BigIntr x, BigIntr m) {
        r.set(x.big().shiftLeft(1).mod(m.big()));
    }

    /** r = 8 * x mod m. */
    public static void b(BigIntr r, BigIntr x, BigIntr m) {
        r.set(x.big().shiftLeft(3).mod(m.big()));
    }

    /** r = 3 * x mod m. */
    public static void a(BigIntr r, BigIntr x, BigIntr m, int[] w) {
        r.set(x.big().multiply(THREE).mod(m.big()));
    }

    /** r = 12 * x mod m. */
    public static void b(BigIntr r, BigIntr x, BigIntr m, int[] w) {
        r.set(x.big().multiply(TWELVE).mod(m.big()));
    }

    /** r = -y mod m. */
    public static void c(BigIntr r, BigIntr y, BigIntr m) {
        r.set(y.big().negate().mod(m.big()));
    }
}
