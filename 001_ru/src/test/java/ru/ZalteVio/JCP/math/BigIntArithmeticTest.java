/*
 * Compares the modular exponentiation routine with BigInteger.modPow for an even 128-bit modulus.
 * It converts values to and from little-endian arrays of 32-bit words.
 */
package ru.ZalteVio.JCP.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class BigIntArithmeticTest {

    /**
     * Word i gets bits 32i to 32i+31. The array always has MAX_WORDS slots, and those above len
     * stay zero.
     */
    private static int[] words(BigInteger v, int len) {
        int[] w = new int[BigIntArithmetic.MAX_WORDS];
        for (int i = 0; i < len; i++) {
            w[i] = v.intValue();
            v = v.shiftRight(32);
        }
        return w;
    }

    private static BigInteger value(int[] w, int len) {
        BigInteger v = BigInteger.ZERO;
        for (int i = len - 1; i >= 0; i--) {
            // The mask reads each word as unsigned, so 0xFFFFFFFF adds 4294967295 rather than -1.
            v = v.shiftLeft(32).or(BigInteger.valueOf(w[i] & 0xFFFFFFFFL));
        }
        return v;
    }

    @Test
    void modPowWithAnEvenModulusMatchesBigInteger() {
        // an even modulus takes the plain modular product, with the table slots at nonzero offsets
        BigInteger n = new BigInteger("d2a1c4e7f0936b58a4c2e1f7b9d03a66", 16);
        BigInteger y = new BigInteger("10001", 16);
        for (BigInteger x : new BigInteger[] {BigInteger.valueOf(3),
                new BigInteger("5f3c2a9e81b47d06c3e5a1f29b8d4c71", 16)}) {
            int[] result = new int[BigIntArithmetic.MAX_WORDS];
            // The exponent 65537 fits in one word and n in four; the result is read back from four
            // words.
            BigIntArithmetic.modPow(result, words(x, 4), words(y, 1), words(n, 4), 1, 4);
            assertEquals(x.modPow(y, n), value(result, 4), x.toString(16));
        }
    }
}
