package ru.ZalteVio.JCP.math;

/**
 * Product of two 8-word numbers (little-endian 32-bit words) into 16 words.
 * The long[] variant keeps one word in the low half of each element.
 */
final class UnrolledMultiplier {

    private UnrolledMultiplier() {}

    static void multiply8(int[] v, int[] x, int[] y) {
        java.util.Arrays.fill(v, 0, 16, 0);
        for (int i = 0; i < 8; i++) {
            long carry = 0;
            long yi = y[i] & 0xFFFFFFFFL;
            for (int j = 0; j < 8; j++) {
                long p = (x[j] & 0xFFFFFFFFL) * yi + (v[i + j] & 0xFFFFFFFFL) + carry;
                v[i + j] = (int) p;
                carry = p >>> 32;
            }
            v[i + 8] = (int) carry;
        }
    }

    static void multiply8(long[] v, long[] x, long[] y) {
        java.util.Arrays.fill(v, 0, 16, 0L);
        for (int i = 0; i < 8; i++) {
            long carry = 0;
            long yi = y[i] & 0xFFFFFFFFL;
            for (int j = 0; j < 8; j++) {
                // (2^32-1)^2 + 2*(2^32-1) < 2^64: no overflow read as unsigned
                long p = (x[j] & 0xFFFFFFFFL) * yi + (v[i + j] & 0xFFFFFFFFL) + carry;
                v[i + j] = p & 0xFFFFFFFFL;
                carry = p >>> 32;
            }
            v[i + 8] = carry;
        }
    }
}
