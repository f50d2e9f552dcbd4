package ru.ZalteVio.JCP.math;

import java.util.Arrays;

/**
 * Multi-precision arithmetic on little-endian arrays of 32-bit words.
 * The long[] variants keep one 32-bit word in the low half of each element.
 */
public class BigIntArithmetic {

    /** Size of the internal working arrays used by division, in words. */
    public static final int MAX_WORDS = 68;

    /** Size of one slot of the exponentiation table, in words. */
    private static final int HALF_MAX_WORDS = 34;

    // Private constructor to prevent instance creation
    private BigIntArithmetic() {}


    // ==================== Montgomery Multiplication Core (int) ====================

    /**
     * Montgomery multiplication with interleaved reduction:
     * r = x * y / 2^(32*(len+1)) mod n.
     * Merges multiplication (Step 1) and reduction (Step 2) into a single loop.
     */
    private static void montgomeryCore(int[] r, int[] x, int[] y, int[] n,
                                       int rOff, int xOff, int yOff, int n0, int len) {
        // The accumulator holds len+1 words plus one spare, so len must be at most 34; only 8, 16
        // and 32 reach this method.
        int[] acc = new int[35];
        java.util.Arrays.fill(acc, 0, len + 1, 0);

        // The loop runs len+1 times, one more than the number of multiplier words, so the result
        // carries an extra factor of 2^-32 beyond the usual 2^(-32*len); the conversion in
        // montgomeryProduct and fromMontgomery is built for this extra round.
        for (int i = 0; i < len + 1; i++) {
            // === 1. MULTIPLICATION STEP ===
            if (i < len) {
                long carry1 = 0;
                int y_i = y[i + yOff];
                final long M_y = u(y_i);

                for (int j = 0; j < len; j++) {
                    // Each product is at most (2^32-1)^2, and adding two 32-bit values keeps p
                    // under 2^64, so p cannot overflow when read as unsigned; carry1 >>> 32 takes
                    // the high word.
                    long p = u(x[j + xOff]) * M_y + u(acc[j]) + (carry1 >>> 32);
                    acc[j] = (int) p;
                    carry1 = p;
                }
                // This addition is done in int, so a carry out of acc[len] is lost; that word is
                // expected to stay small enough between rounds.
                acc[len] += (int) (carry1 >>> 32);
            }

            // === 2. REDUCTION STEP ===
            int q = (int) ll(u(acc[0]) * u(n0));
            // The low word of this sum is zero by the choice of q, so only its high half is
            // carried into word 1.
            long carry2 = u(n[0]) * u(q) + u(acc[0]);

            for (int j = 1; j < len; j++) {
                long p = u(n[j]) * u(q) + u(acc[j]) + (carry2 >>> 32);
                // Writing to j-1 shifts the accumulator down by one word, which is the division by
                // 2^32 for this round.
                acc[j - 1] = (int) p;
                carry2 = p;
            }

            long sum = u(acc[len]) + (carry2 >>> 32);
            acc[len - 1] = (int) sum;
            // The top word keeps any carry above len words so that the final check can see the
            // overflow.
            acc[len] = (int) (sum >>> 32);
        }

        // An overflow word means the value is at least 2^(32*len), so it is at least n; one
        // subtraction brings it back to len words, and the borrow wraps it correctly.
        if (acc[len] != 0) {
            subtract(acc, acc, n, len);
        }
        // The result must end up fully reduced below n, because callers compare and reuse it as a
        // canonical residue.
        while (compareMagnitude(acc, n, len, len) >= 0) {
            subtract(acc, acc, n, len);
        }

        copyInto(r, acc, rOff, 0, len);
    }
    
    /**
     * Montgomery multiplication with interleaved reduction (long version).
     */
    private static void montgomeryCore(long[] r, long[] x, long[] y, long[] n,
                                       int rOff, int xOff, int yOff, int n0, int len) {
        // Each element keeps one word in its low 32 bits, so inputs must already be masked for the
        // products below to stay within 64 bits.
        long[] acc = new long[35];
        java.util.Arrays.fill(acc, 0, len + 1, 0L);

        for (int i = 0; i < len + 1; i++) {
            // === 1. MULTIPLICATION STEP ===
            if (i < len) {
                long carry1 = 0;
                long y_i = y[i + yOff];
                final long M_y = lo32(y_i);

                for (int j = 0; j < len; j++) {
                    // x[j] is used without masking, so it must already be in the 0..2^32-1 range;
                    // otherwise the sum can overflow.
                    long p = x[j + xOff] * M_y + acc[j] + (carry1 >>> 32);
                    acc[j] = lo32(p);
                    carry1 = p;
                }
                acc[len] = lo32(acc[len] + (carry1 >>> 32));
            }

            // === 2. REDUCTION STEP ===
            int q = (int) ll(acc[0] * u(n0));
            long carry2 = n[0] * u(q) + acc[0];

            for (int j = 1; j < len; j++) {
                long p = n[j] * u(q) + acc[j] + (carry2 >>> 32);
                acc[j - 1] = lo32(p);
                carry2 = p;
            }

            long sum = acc[len] + (carry2 >>> 32);
            acc[len - 1] = lo32(sum);
            acc[len] = lo32(sum >>> 32);
        }

        if (acc[len] != 0) {
            subtract(acc, acc, n, len);
        }
        while (compareMagnitude(acc, n, len, len) >= 0) {
            subtract(acc, acc, n, len);
        }

        copyInto(r, acc, rOff, 0, len);
    }

    /**
     * Compares two unsigned magnitudes of xlen and ylen words.
     */
    public static int compareMagnitude(int x[], int y[], int xlen, int ylen) {
        // Words beyond the shorter length are checked for nonzero values first, so operands of
        // different lengths compare by value and not by length.
        int i = xlen - 1;
        int j = ylen - 1;

        int ret = 0;
        for (; i > j; --i) {
            if (x[i] != 0) {
                ret = 1;
                break;
            }
        }

        if (ret == 0) {
            for (; j > i; --j) {
                if (y[j] != 0) {
                    ret = -1;
                    break;
                }
            }

            if (ret == 0) {
                for (; i >= 0; --i) {
                    if (x[i] != y[i]) {
                        // Words are compared as unsigned; a signed compare would order words with
                        // the top bit set below small ones.
                        ret = (u(x[i]) > u(y[i]))?(1):(-1);
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Compares two unsigned magnitudes of xlen and ylen words (long version).
     */
    public static int compareMagnitude(long x[], long y[], int xlen, int ylen) {
        int i = xlen - 1;
        int j = ylen - 1;

        int ret = 0;
        for (; i > j; --i) {
            if (x[i] != 0) {
                ret = 1;
                break;
            }
        }

        if (ret == 0) {
            for (; j > i; --j) {
                if (y[j] != 0) {
                    ret = -1;
                    break;
                }
            }

            if (ret == 0) {
                for (; i >= 0; --i) {
                    if (x[i] != y[i]) {
                        // Unsigned comparison: both are unsigned 32-bit values
                        ret = (x[i] > y[i])?(1):(-1);
                        break;
                    }
                }
            }
        }
        return ret;
    }

    // ==================== Shift Operations (int) ====================

    /**
     * Right shift by n bits.
     */
    static void shiftRight(int[] x, int len, int n) {
        // n must be between 1 and 31: a shift by 32 in Java shifts by 0, so n == 0 would OR each
        // word with the full next word.
        int nbu = 32 - n;

        int i = 0;
        int val = x[i];
        for (; i < len - 1; ++i) {
            int aux1 = val;
            val = x[i + 1];
            // Each word takes its low bits from the next word up, so the loop must go upward;
            // going down would read words that were already shifted.
            x[i] = (val << nbu) | (aux1 >>> n);
        }
        // The top word has no source above it and is filled with zeros.
        x[len - 1] >>>= n;
    }

    /**
     * Right shift by n bits (long version).
     */
    static void shiftRight(long[] x, int len, int n) {
        int nbu = 32 - n;

        int i = 0;
        // Words are read as int so that the shifts below work on 32 bits; the results are masked
        // back to the low half.
        int val = (int)x[i];
        for (; i < len - 1; ++i) {
            int aux1 = val;
            val = (int)x[i + 1];
            x[i] = lo32((long) ((val << nbu) | (aux1 >>> n)));
        }
        x[len - 1] = lo32(x[len - 1] >>> n);
    }

    /**
     * Arithmetic right shift (with sign extension).
     */
    static void shiftRightArithmetic(int[] x, int len, int n) {
        int nbu = 32 - n;

        int i = 0;
        int val = x[i];
        for (; i < len - 1; ++i) {
            int aux1 = val;
            val = x[i + 1];
            x[i] = (val << nbu) | (aux1 >>> n);
        }
        // The signed shift copies the top bit, so the value acts as two's complement across len
        // words.
        x[len - 1] >>= n;
    }

    /**
     * Arithmetic right shift (with sign extension) (long version).
     */
    static void shiftRightArithmetic(long[] x, int len, int n) {
        int nbu = 32 - n;

        int i = 0;
        int val = (int)x[i];
        for (; i < len - 1; ++i) {
            int aux1 = val;
            val = (int)x[i + 1];
            x[i] = lo32((long) ((val << nbu) | (aux1 >>> n)));
        }
        // The cast to int before >> makes the top word's sign bit the one that is copied.
        x[len - 1] = lo32((int)x[len - 1] >> n);
    }

    /**
     * Left shift by n bits; the word shifted out goes to x[len].
     */
    static void shiftLeft(int[] x, int len, int n) {
        // n == 0 is excluded because shifting by nbu == 32 would be a no-op in Java and would copy
        // whole words upward.
        if ((len == 0) || (n == 0)) {
            return;
        }
        // x must have room at index len, because the bits shifted out of the top word are written
        // there.
        int nbu = 32 - n;

        int val = 0;
        for (int i = len - 1; i >= 0; --i) {
            int aux1 = val;
            val = x[i];
            // This runs from the top word down so each source word is read before it is
            // overwritten.
            x[i + 1] = (aux1 << n) | (val >>> nbu);
        }
        x[0] <<= n;
    }

    /**
     * Left shift by n bits (long version).
     */
    static void shiftLeft(long[] x, int len, int n) {
        if ((len == 0) || (n == 0)) {
            return;
        }
        int nbu = 32 - n;

        int val = 0;
        for (int i = len - 1; i >= 0; --i) {
            int aux1 = val;
            val = (int)x[i];
            x[i + 1] = lo32((long) ((aux1 << n) | (val >>> nbu)));
        }
        x[0] = lo32(x[0] << n);
    }

    /**
     * Get bit length of a 32-bit value (32 for negative values).
     */
    static int bitLength(int val) {
        // Negative inputs have the top bit set and give 32; for example, 1 gives 1, 255 gives 8
        // and 256 gives 9.
        return val < 32768
                ? val < 128
                ? val < 8 ? val < 2 ? val < 1 ? val < 0 ? 32 : 0 : 1 : val < 4 ? 2 : 3 : val < 32 ? val < 16 ? 4 : 5 : val < 64 ? 6 : 7
                : val < 2048 ? val < 512 ? val < 256 ? 8 : 9 : val < 1024 ? 10 : 11
                : val < 8192 ? val < 4096 ? 12 : 13 : val < 16384 ? 14 : 15
                : val < 8388608
                ? val < 524288 ? val < 131072 ? val < 65536 ? 16 : 17 : val < 262144 ? 18 : 19
                : val < 2097152 ? val < 1048576 ? 20 : 21 : val < 4194304 ? 22 : 23
                : val < 134217728 ? val < 33554432 ? val < 16777216 ? 24 : 25 : val < 67108864 ? 26 : 27
                : val < 536870912 ? val < 268435456 ? 28 : 29 : val < 1073741824 ? 30 : 31;
    }

    /**
     * Get the significant word count (excluding leading zeros).
     */
    public static int significantLength(int x[], int len) {
        int ret = 0;
        // A zero value, or len 0, gives 0.
        for (int i = len - 1; i >= 0; --i) {
            if (x[i] != 0) {
                ret = i + 1;
                break;
            }
        }
        return ret;
    }

    /**
     * Get the significant word count (excluding leading zeros) (long version).
     */
    public static int significantLength(long x[], int len) {
        int ret = 0;
        for (int i = len - 1; i >= 0; --i) {
            if (x[i] != 0) {
                ret = i + 1;
                break;
            }
        }
        return ret;
    }

    // ==================== Private Helper Methods ====================

    /**
     * Subtracts y * z from x starting at off, for Knuth Algorithm D; returns the borrow word.
     */
    private static int multiplySubtract(int[] x, int[] y, int z, int len, int off) {
        long zuns = u(z);
        long carry = 0;

        for (int i = 0; i < len; ++i) {
            // The product plus the incoming carry stays below 2^64 for unsigned 32-bit operands.
            long product = u(y[i]) * zuns + carry;
            // x[off] is a sign-extended int here, but only the low 32 bits of the difference are
            // used and kept.
            long difference = x[off] - product;
            x[off++] = (int)difference;
            // A borrow happens when the low word of the difference is greater than the complement
            // of the product's low word; this adds one to the carry.
            carry = (product >>> 32) + ((ll(difference) > u(~(int)product))?(1):(0));
        }
        // The returned word is what had to be subtracted above the top of the span; Algorithm D
        // compares it against the old top word.
        return (int)carry;
    }

    /**
     * Subtracts y * z from x starting at off, for Knuth Algorithm D (long version).
     */
    private static int multiplySubtract(long[] x, long[] y, long z, int len, int off) {
        long carry = 0;

        for (int i = 0; i < len; ++i) {
            // y[i] and z must be masked 32-bit values so that the product fits.
            long product = y[i] * z + carry;
            long difference = x[off] - product;
            x[off++] = lo32(difference);
            carry = (product >>> 32) + ((ll(difference) > u(~(int)product))?(1):(0));
        }
        return (int)carry;
    }

    /**
     * Add x to y in place at position offset.
     */
    private static int addInPlace(int[] x, int len, int[] y, int off) {
        long carry = 0;

        for (int i = 0; i < len; i++) {
            long sum = u(x[i]) + u(y[i + off]) + carry;
            y[i + off] = (int)sum;
            carry = sum >>> 32;
        }
        // The carry out of the top word is returned and not stored.
        return (int)carry;
    }

    /**
     * Add x to y in place at position offset (long version).
     */
    private static int addInPlace(long[] x, int len, long[] y, int off) {
        long carry = 0;

        for (int i = 0; i < len; i++) {
            long sum = x[i] + y[i + off] + carry;
            y[i + off] = lo32(sum);
            carry = sum >>> 32;
        }
        return (int)carry;
    }

    /**
     * Divide a packed word array by a word divisor in place.
     * The remainder is stored in x[0].
     * The quotient is stored in quotient[0..len-1].
     */
    private static void divideWord(int[] x, int len, int y, int[] quotient) {
        long yuns = u(y);
        boolean mathido = false;
        if (len != 1) {
            // shift is only used to decide how the final remainder is stored.
            int shift = 32 - bitLength(y);
            int partQ = x[len - 1];
            long devult = u(partQ);
            
            // If the top word is below the divisor, the top quotient word is 0 and the whole top
            // word stays as the partial remainder.
            if (devult < yuns) {
                quotient[len - 1] = 0;
            } else {
                quotient[len - 1] = (int)(devult / yuns);
                partQ = (int)(devult - (quotient[len - 1] * yuns));
                devult = u(partQ);
            }

            for (int i = 0; ++i < len; ) {
                // Each step divides the partial remainder joined with the next word; because the
                // remainder is below y, the quotient word fits in 32 bits.
                long doz = (((long)(partQ) << 32) | (u(x[len - i - 1])));
                int q, r;
                // A negative doz means its top bit is set, which long division would read as
                // signed, so that case is handled separately.
                if (doz >= 0) {
                    q = (int)(doz / yuns);
                    r = (int)(doz - (q * yuns));
                } else {
                    long yu = u(y);
                    // With a divisor of 1 the quotient word is the low word and the remainder is
                    // 0; the loop stops and the words below are not written.
                    if (yu == 1) {
                        q = (int)doz; 
                        r = 0;
                        mathido = true;
                        break;
                    }

                    // Divide by two and try again
                    long iteradora = (doz >>> 1)/(yu >>> 1);
                    long rem = doz - (iteradora * yu);

                    while (rem < 0) {
                        rem += yu;
                        iteradora--;
                    }
                    while (rem >= yu) {
                        rem -= yu;
                        iteradora++;
                    }
                    q = (int)iteradora;
                    r = (int)rem;
                }

                quotient[len - i - 1] = q;
                partQ = r;
                devult = u(partQ);
            }

            if (!mathido) {
                if (shift > 0) {
                    // partQ is already below y, so the % does not change the value here, except
                    // through signed int semantics when the top bit is set.
                    x[0] = partQ % y;
                } else {
                    x[0] = partQ;
                }
            }
        } else {
            long devult = u(x[0]);
            // For a single word the plain unsigned division gives both quotient and remainder.
            quotient[0] = (int)(devult / yuns);
            x[0] = (int)(devult - (quotient[0] * yuns));
        }
    }
    /**
     * Divide a packed word array by a word divisor in place (long version).
     */
    private static void divideWord(long[] x, int len, int y, long[] quotient) {
        long yuns = u(y);
        boolean mathido = false;
        if (len != 1) {
            int shift = 32 - bitLength(y);
            int partQ = (int)x[len - 1];
            long devult = u(partQ);
            
            if (devult < yuns) {
                quotient[len - 1] = 0;
            } else {
                quotient[len - 1] = lo32(devult / yuns);
                partQ = (int)(devult - (quotient[len - 1] * yuns));
                devult = u(partQ);
            }

            for (int i = 0; ++i < len; ) {
                // x[len-i-1] is already zero-extended, so it is ORed in without a mask.
                long doz = (((long)(partQ) << 32) | x[len - i - 1]);
                int q, r;
                if (doz >= 0) {
                    q = (int)(doz / yuns);
                    r = (int)(doz - (q * yuns));
                } else {
                    long yu = u(y);
                    if (yu == 1) {
                        q = (int)doz;
                        r = 0;
                        mathido = true;
                        break;
                    }

                    // Divide by two and try again
                    long iteradora = (doz >>> 1)/(yu >>> 1);
                    long rem = doz - (iteradora * yu);

                    while (rem < 0) {
                        rem += yu;
                        iteradora--;
                    }
                    while (rem >= yu) {
                        rem -= yu;
                        iteradora++;
                    }
                    q = (int)iteradora;
                    r = (int)rem;
                }

                quotient[len - i - 1] = lo32(q);
                partQ = r;
                devult = u(partQ);
            }
            if (!mathido) {
                if (shift > 0) {
                    x[0] = lo32(partQ % y);
                } else {
                    x[0] = lo32(partQ);
                }
            }
        } else {
            long devult = x[0];
            quotient[0] = lo32(devult / yuns);
            x[0] = lo32(devult - (quotient[0] * yuns));
        }
    }
    
    /**
     * Knuth Algorithm D division.
     * Stores magnitude mod denom at remainder[remainderStart..] and, when quotient
     * is not null, the first quotientLen words of the quotient.
     */
    public static void divideAndRemainder(int quotient[], int remainder[], int magnitude[], int denom[],
                                          int remainderStart, int quotientLen, int magnitudeLen, int denomLen) {
        // Leading zero words of the divisor are dropped, so denomLen may be larger than the real
        // length.
        int modulusLen = significantLength(denom, denomLen);

        if (modulusLen == 0) {
            throw new ArithmeticException("Division By Zero");
        }

        // Compare magnitude with modulus
        int compareResult = compareMagnitude(magnitude, denom, magnitudeLen, modulusLen);

        if (compareResult < 0) {
            // Modulus is greater than magnitude
            System.arraycopy(magnitude, 0, remainder, remainderStart, magnitudeLen < denomLen ? magnitudeLen : denomLen);
            if (magnitudeLen < denomLen) {
                Arrays.fill(remainder, remainderStart + magnitudeLen, remainderStart + denomLen, 0);
            }
            return;
        } else if (compareResult == 0) {
            // Magnitude is equal to modulus
            Arrays.fill(remainder, remainderStart, remainderStart + denomLen, 0);
            if (quotient != null) {
                quotient[0] = 1;
                Arrays.fill(quotient, 1, quotientLen, 0);
            }
            return;
        }

        int magnitudeEff = significantLength(magnitude, magnitudeLen);

        // Copy modulus and magnitude to our internal working arrays
        int m[] = new int[MAX_WORDS];
        int b[] = new int[MAX_WORDS];
        int quot[] = new int[MAX_WORDS];

        System.arraycopy(denom, 0, m, 0, modulusLen);
        System.arraycopy(magnitude, 0, b, 0, magnitudeEff);

        // Special case for single-word modulus
        if (modulusLen == 1) {
            // divideWord leaves the remainder in b[0].
            divideWord(b, magnitudeEff, m[0], quot);
            remainder[remainderStart] = b[0];

            if (quotient != null) {
                System.arraycopy(quot, 0, quotient, 0, quotientLen);
            }
            return;
        }

        // Normalize input arguments
        int shift = 32 - bitLength(m[modulusLen - 1]);
        // This word receives the bits shifted out of the dividend's top word.
        b[magnitudeEff] = 0;

        if (shift > 0) {
            shiftLeft(m, modulusLen, shift);
            shiftLeft(b, magnitudeEff, shift);
        }

        int m_k = m[modulusLen - 1];
        long sunM_k = u(m_k);
        int m_k2 = m[modulusLen - 2];

        // Each pass produces one quotient word, from the top position magnitudeEff-modulusLen down
        // to 0.
        for (int j = magnitudeEff - modulusLen; j >= 0; j--) {
            boolean propCarry = false;

            // Calculate q guess
            int q_gss;
            int r_k;
            int b_hi = b[j + modulusLen];
            // Adding 0x80000000 flips the sign bit, so a signed int compare of these values gives
            // the unsigned order.
            int i_hi = b_hi + 0x80000000;
            int b_lo = b[j + modulusLen - 1];

            if (b_hi == m_k) {
                // When the top word equals the divisor's top word, the guess is capped at 2^32-1,
                // and the remainder is b_hi + b_lo computed mod 2^32.
                q_gss = -1;
                r_k = b_hi + b_lo;
                // This is set when that addition wrapped; the remainder then exceeds 32 bits, and
                // the two-word check below would be wrong, so it is skipped.
                propCarry = ((r_k + 0x80000000) < i_hi);
            } else {
                long bAsLong = ((long)b_hi) << 32 | u(b_lo);

                if (bAsLong >= 0) {
                    q_gss = (int)(bAsLong / sunM_k);
                    r_k = (int)(bAsLong - (q_gss * sunM_k));
                } else {
                    long m_k_u = u(m_k);
                    if (m_k_u == 1) {
                        q_gss = (int)bAsLong;
                        r_k = 0;
                    } else {
                        // Divide by two and try again
                        long aQuot = (bAsLong >>> 1)/(m_k_u >>> 1);
                        long aRem  = bAsLong - (aQuot * m_k_u);
                        while (aRem < 0) {
                            aRem += m_k_u;
                            aQuot--;
                        }
                        while (aRem >= m_k_u) {
                            aRem -= m_k_u;
                            aQuot++;
                        }
                        q_gss = (int)aQuot;
                        r_k = (int)aRem;
                    }
                }
            }

            // Adjust q_gss and r_k if the guess is too large
            if (q_gss != 0) {
                if (!propCarry) {
                    long aQuot = u(q_gss);
                    // This checks q*m_k2 against r_k:next word, which catches most guesses that
                    // are one or two too high.
                    long aRem  = u(r_k) << 32 | u(b[j + modulusLen - 2]);
                    long product = u(m_k2) * aQuot;
                    // Adding 2^63 to both sides turns the signed long compare into an unsigned
                    // one.
                    long compZ = product + 0x8000000000000000L;
                    long compR = aRem + 0x8000000000000000L;

                    if (compZ > compR) {
                        --q_gss;
                        r_k += sunM_k;
                        // After the correction, if r_k no longer fits in one word, the second
                        // check cannot be true and is skipped.
                        if (u(r_k) >= sunM_k) {
                            product = u(m_k2) * u(q_gss);
                            compZ = product + 0x8000000000000000L;
                            compR = (u(r_k) << 32 | u(b[j + modulusLen - 2])) + 0x8000000000000000L;
                            if (compZ > compR) { 
                                --q_gss; 
                            }
                        }
                    }
                }

                // Multiply and subtract with addback
                b[j + modulusLen] = 0;
                int comp = multiplySubtract(b, m, q_gss, modulusLen, j);

                // If the borrow word is greater than the old top word (compared unsigned), the
                // partial remainder became negative, so m is added back once and the digit is
                // lowered.
                if ((comp + 0x80000000) > ((b_hi + 0x80000000))) {
                    // addInPlace reads m[modulusLen], which is the word above the divisor in the
                    // working array; the carry out of the add-back is dropped because it cancels
                    // the borrow.
                    addInPlace(m, modulusLen + 1, b, j);
                    --q_gss;
                }

                // Store the quotient digit
                quot[j] = q_gss;
            }
        }

        if (shift > 0) {
            // Shifting right by the same amount undoes the normalization, leaving the true
            // remainder in the low modulusLen words.
            shiftRight(b, modulusLen, shift);
        }

        System.arraycopy(b, 0, remainder, remainderStart, modulusLen);
        if (quotient != null) {
            System.arraycopy(quot, 0, quotient, 0, quotientLen);
        }
    }
    
    /**
     * Knuth Algorithm D division (long version).
     */
    public static void divideAndRemainder(long quotient[], long remainder[], long magnitude[], long denom[],
                                          int remainderStart, int quotientLen, int magnitudeLen, int denomLen) {
        int modulusLen = significantLength(denom, denomLen);

        if (modulusLen == 0) {
            throw new ArithmeticException("Division By Zero");
        }

        // Compare magnitude with modulus
        int compareResult = compareMagnitude(magnitude, denom, magnitudeLen, modulusLen);

        if (compareResult < 0) {
            // Modulus is greater than magnitude
            System.arraycopy(magnitude, 0, remainder, remainderStart, magnitudeLen < denomLen ? magnitudeLen : denomLen);
            if (magnitudeLen < denomLen) {
                Arrays.fill(remainder, remainderStart + magnitudeLen, remainderStart + denomLen, 0L);
            }
            return;
        } else if (compareResult == 0) {
            // Magnitude is equal to modulus
            Arrays.fill(remainder, remainderStart, remainderStart + denomLen, 0L);
            if (quotient != null) {
                quotient[0] = 1;
                Arrays.fill(quotient, 1, quotientLen, 0L);
            }
            return;
        }

        int magnitudeEff = significantLength(magnitude, magnitudeLen);

        // Copy modulus and magnitude to our internal working arrays
        long m[] = new long[MAX_WORDS];
        long b[] = new long[MAX_WORDS];
        long quot[] = new long[MAX_WORDS];

        System.arraycopy(denom, 0, m, 0, modulusLen);
        System.arraycopy(magnitude, 0, b, 0, magnitudeEff);

        // Special case for single-word modulus
        if (modulusLen == 1) {
            divideWord(b, magnitudeEff, (int)m[0], quot);
            remainder[remainderStart] = lo32(b[0]);

            if (quotient != null) {
                System.arraycopy(quot, 0, quotient, 0, quotientLen);
            }
            return;
        }

        // Normalize input arguments
        int shift = 32 - bitLength((int)m[modulusLen - 1]);
        b[magnitudeEff] = 0;

        if (shift > 0) {
            shiftLeft(m, modulusLen, shift);
            shiftLeft(b, magnitudeEff, shift);
        }

        int m_k = (int)m[modulusLen - 1];
        long sunM_k = u(m_k);
        int m_k2 = (int)m[modulusLen - 2];

        for (int j = magnitudeEff - modulusLen; j >= 0; j--) {
            boolean propCarry = false;

            // Calculate q guess
            int q_gss;
            int r_k;
            int b_hi = (int)b[j + modulusLen];
            int i_hi = b_hi + 0x80000000;
            int b_lo = (int)b[j + modulusLen - 1];

            if (b_hi == m_k) {
                q_gss = -1;
                r_k = b_hi + b_lo;
                propCarry = ((r_k + 0x80000000) < i_hi);
            } else {
                long bAsLong = ((long)b_hi) << 32 | u(b_lo);

                if (bAsLong >= 0) {
                    q_gss = (int)(bAsLong / sunM_k);
                    r_k = (int)(bAsLong - (q_gss * sunM_k));
                } else {
                    long m_k_u = u(m_k);
                    if (m_k_u == 1) {
                        q_gss = (int)bAsLong;
                        r_k = 0;
                    } else {
                        // Divide by two and try again
                        long aQuot = (bAsLong >>> 1)/(m_k_u >>> 1);
                        long aRem  = bAsLong - (aQuot * m_k_u);
                        while (aRem < 0) {
                            aRem += m_k_u;
                            aQuot--;
                        }
                        while (aRem >= m_k_u) {
                            aRem -= m_k_u;
                            aQuot++;
                        }
                        q_gss = (int)aQuot;
                        r_k = (int)aRem;
                    }
                }
            }

            // Adjust q_gss and r_k if the guess is too large
            if (q_gss != 0) {
                if (!propCarry) {
                    long aQuot = u(q_gss);
                    // b[j+modulusLen-2] is a masked word, so it is ORed in directly.
                    long aRem  = u(r_k) << 32 | b[j + modulusLen - 2];
                    long product = u(m_k2) * aQuot;
                    long compZ = product + 0x8000000000000000L;
                    long compR = aRem + 0x8000000000000000L;

                    if (compZ > compR) {
                        --q_gss;
                        r_k += sunM_k;
                        if (u(r_k) >= sunM_k) {
                            product = u(m_k2) * u(q_gss);
                            compZ = product + 0x8000000000000000L;
                            compR = (u(r_k) << 32 | b[j + modulusLen - 2]) + 0x8000000000000000L;
                            if (compZ > compR) { 
                                --q_gss; 
                            }
                        }
                    }
                }

                // Multiply and subtract with addback
                b[j + modulusLen] = 0;
                // The guess is masked so multiplySubtract treats it as unsigned.
                int comp = multiplySubtract(b, m, lo32((long)q_gss), modulusLen, j);

                if ((comp + 0x80000000) > ((b_hi + 0x80000000))) {
                    addInPlace(m, modulusLen + 1, b, j);
                    --q_gss;
                }

                // Store the quotient digit
                quot[j] = lo32((long)q_gss);
            }
        }

        if (shift > 0) {
            shiftRight(b, modulusLen, shift);
        }

        System.arraycopy(b, 0, remainder, remainderStart, modulusLen);
        if (quotient != null) {
            System.arraycopy(quot, 0, quotient, 0, quotientLen);
        }
    }

    /**
     * result[xOff..xOff+len) = x[xOff..xOff+len) + y[0..len); returns the carry.
     */
    static int addArrays(int result[], int x[], int y[], int xOff, int len) {
        long carry = 0;
        for (int i = 0; i < len; i++) {
            // carry keeps the whole 33-bit sum; its high half is the carry for the next word.
            carry = u(x[i + xOff]) + u(y[i]) + (carry >>> 32);
            result[i + xOff] = (int)carry;
        }
        return (int)(carry >>> 32);
    }

    /**
     * result[xOff..xOff+len) = x[xOff..xOff+len) + y[0..len); returns the carry (long version).
     */
    static int addArrays(long result[], long x[], long y[], int xOff, int len) {
        long carry = 0;
        for (int i = 0; i < len; i++) {
            carry = x[i + xOff] + y[i] + (carry >>> 32);
            result[i + xOff] = lo32(carry);
        }
        return (int)(carry >>> 32);
    }

    /**
     * Multiplies a packed-word array by a word multiplier and sets the result.
     * Stores the result in the result array, does not change x in place;
     * the final carry goes to result[len].
     */
    private static void multiplyByWord(int result[], int x[], int off, int y, int len) {
        long yuns = u(y);
        long carry = 0;
        int tail = len + off;
        for (int i = off; i < tail; ++i) {
            long product = carry + (u(x[i]) * yuns);
            result[i - off] = ((int)product);
            carry = product >>> 32;
        }
        // The result is written from index 0, so the final carry goes to result[len].
        result[len] = (int)carry;
    }

    /**
     * Multiplies a packed-word array by a word multiplier and sets the result (long version).
     */
    private static void multiplyByWord(long result[], long x[], int off, long y, int len) {
        long carry = 0;
        int tail = len + off;
        for (int i = off; i < tail; ++i) {
            long product = carry + (x[i] * y);
            result[i - off] = lo32(product);
            carry = product >>> 32;
        }
        result[len] = lo32(carry);
    }

    /**
     * Sets w[wPos] to val and clears the words up to wLen.
     */
    private static void setWord(int w[], int wPos, int val, int wLen) {
        w[wPos] = val;
        // Words from wPos+1 up to wLen are cleared, so wLen must be at least wPos+1.
        Arrays.fill(w, wPos + 1, wLen, 0);
    }

    /**
     * Sets w[wPos] to val and clears the words up to wLen (long version).
     */
    private static void setWord(long w[], int wPos, int val, int wLen) {
        w[wPos] = lo32(val);
        Arrays.fill(w, wPos + 1, wLen, 0L);
    }

    /**
     * Plain modular multiplication: r[rOff..] = x * y mod n.
     */
    private static void montgomeryReduce(int r[], int x[], int y[], int rOff, int xOff, int yOff, int n[], int len) {
        // The product needs 2*len words; the two spare words leave room for the top word used by
        // the division.
        int result[] = new int[len + len + 2];
        multiplyBasic(result, x, y, xOff, yOff, len, len);
        divideAndRemainder(null, r, result, n, rOff, len, len + len, len);
    }

    /**
     * Plain modular multiplication (long version).
     */
    private static void montgomeryReduce(long r[], long x[], long y[], int rOff, int xOff, int yOff, long n[], int len) {
        long result[] = new long[len + len + 2];
        multiplyBasic(result, x, y, xOff, yOff, len, len);
        divideAndRemainder(null, r, result, n, rOff, len, len + len, len);
    }

    /**
     * Montgomery product for odd moduli of 8, 16 or 32 words, plain modular product otherwise.
     */
    static void montgomeryMultiply(int result[], int x[], int y[], int n[], int rOff, int xOff, int yOff,
                                   int n0, int len) {
        // The Montgomery core needs an odd n0, which negInverse gives only for an odd modulus; the
        // sizes must match the ones accepted by montgomeryProduct, or values would be in the wrong
        // domain.
        if ((n0 & 1) != 0 && (len == 8 || len == 32 || len == 16)) {
            montgomeryCore(result, x, y, n, rOff, xOff, yOff, n0, len);
        } else {
            montgomeryReduce(result, x, y, rOff, xOff, yOff, n, len);
        }
    }

    /**
     * Montgomery product for odd moduli of 8, 16 or 32 words, plain modular product otherwise (long version).
     */
    static void montgomeryMultiply(long result[], long x[], long y[], long n[], int rOff, int xOff, int yOff,
                                   int n0, int len) {
        if ((n0 & 1) != 0 && (len == 8 || len == 32 || len == 16)) {
            montgomeryCore(result, x, y, n, rOff, xOff, yOff, n0, len);
        } else {
            montgomeryReduce(result, x, y, rOff, xOff, yOff, n, len);
        }
    }

    /**
     * Returns result = (x + y) mod n.
     */
    static int modAdd(int result[], int x[], int y[], int n[], int len) {
        // Without a carry, one conditional subtraction is enough because x and y are both below n.
        if (addArrays(result, x, y, 0, len) == 0) {
            if (compareMagnitude(result, n, len, len) >= 0) {
                subtract(result, result, n, len);
            }
            return 1;
        } else {
            // The carry of the addition must be absorbed by a borrow from subtracting n
            return subtract(result, result, n, len) != 0 ? 1 : 0;
        }
    }

    /**
     * Returns result = (x + y) mod n (long version).
     */
    static int modAdd(long result[], long x[], long y[], long n[], int len) {
        if (addArrays(result, x, y, 0, len) == 0) {
            if (compareMagnitude(result, n, len, len) >= 0) {
                subtract(result, result, n, len);
            }
            return 1;
        } else {
            // The carry of the addition must be absorbed by a borrow from subtracting n
            return subtract(result, result, n, len) != 0 ? 1 : 0;
        }
    }

    /**
     * Returns result = x ^ y mod n using a five-bit sliding window; returns 0 if n is zero.
     */
    static int modPow(int result[], int x[], int y[], int n[], int yLen, int len) {
        int windowValue = 0;
        // weights of the four bits following the leading bit of a window
        int[] bitWeights = {0, 0, 8, 4, 2, 1};

        // A zero modulus returns 0 and leaves result unchanged.
        if (isZero(n, len)) {
            return 0;
        }

        setWord(result, 0, 1, len);
        int n0 = negInverse(n[0]);
        // slots 0..15 hold x^16..x^31, slot 16 holds x
        int rr[] = new int[17 * HALF_MAX_WORDS];
        int xSlot = 16 * HALF_MAX_WORDS;

        montgomeryProduct(rr, x, n, xSlot, n0, len);
        // This turns the initial 1 into Montgomery form. It is still used when every bit of y is
        // zero, so that case gives 1 after the final conversion.
        montgomeryProduct(result, result, n, 0, n0, len);
        // Four squarings of x produce x^16 in slot 0; slot 0 is then the base of the table.
        montgomerySquare(rr, rr, n, xSlot, n0, len);
        montgomerySquare(rr, rr, n, 0, n0, len);
        montgomerySquare(rr, rr, n, 0, n0, len);
        montgomerySquare(rr, rr, n, 0, n0, len);

        for (int i = 1; i < 16; i++) {
            // Slot i is slot i-1 times x, so slot i holds x^(16+i) for i up to 15.
            montgomeryMultiply(rr, rr, rr, n, i * HALF_MAX_WORDS, (i - 1) * HALF_MAX_WORDS, xSlot, n0, len);
        }

        int windowLen = 0;
        boolean squaring = false;
        boolean first = true;
        for (int word = yLen - 1; word >= 0; word--) {
            for (int bit = 31; bit >= 0; bit--) {
                if (squaring) {
                    // Squaring starts only after the first factor is placed in result, which saves
                    // squaring the initial 1.
                    montgomerySquare(result, result, n, 0, n0, len);
                }
                if ((y[word] & 1 << bit) != 0) {
                    if (windowLen == 0) {
                        windowLen = 1;
                        windowValue = 0;
                        // too few bits left for a full window: multiply by x
                        if (word == 0 && bit < 4) {
                            montgomeryMultiply(result, result, rr, n, 0, 0, xSlot, n0, len);
                            squaring = true;
                            windowLen = 0;
                        }
                    } else {
                        windowLen++;
                        // Zero bits in a window only raise windowLen, so a window always spans
                        // exactly five bit positions, starting with a 1, and is then applied after
                        // squarings for all five bits.
                        windowValue += bitWeights[windowLen];
                    }
                } else if (windowLen > 0) {
                    windowLen++;
                }
                if (windowLen == 5) {
                    if (!first) {
                        montgomeryMultiply(result, result, rr, n, 0, 0, windowValue * HALF_MAX_WORDS, n0, len);
                    } else {
                        // The first window is copied and not multiplied, since result would only
                        // hold 1 in Montgomery form.
                        copyInto(result, rr, 0, windowValue * HALF_MAX_WORDS, len);
                        first = false;
                        squaring = true;
                    }
                    windowLen = 0;
                }
            }
        }
        // The final multiply by 1 removes the Montgomery factor; on the plain path both calls are
        // ordinary modular products.
        fromMontgomery(result, result, n, n0, len);

        return 1;
    }

    /**
     * Returns result = x ^ y mod n using a five-bit sliding window; returns 0 if n is zero (long version).
     */
    static int modPow(long result[], long x[], long y[], long n[], int yLen, int len) {
        int windowValue = 0;
        // weights of the four bits following the leading bit of a window
        int[] bitWeights = {0, 0, 8, 4, 2, 1};

        if (isZero(n, len)) {
            return 0;
        }

        setWord(result, 0, 1, len);
        int n0 = negInverse((int)(n[0]));
        // slots 0..15 hold x^16..x^31, slot 16 holds x
        long rr[] = new long[17 * HALF_MAX_WORDS];
        int xSlot = 16 * HALF_MAX_WORDS;

        montgomeryProduct(rr, x, n, xSlot, n0, len);
        montgomeryProduct(result, result, n, 0, n0, len);
        montgomerySquare(rr, rr, n, xSlot, n0, len);
        montgomerySquare(rr, rr, n, 0, n0, len);
        montgomerySquare(rr, rr, n, 0, n0, len);
        montgomerySquare(rr, rr, n, 0, n0, len);

        for (int i = 1; i < 16; i++) {
            montgomeryMultiply(rr, rr, rr, n, i * HALF_MAX_WORDS, (i - 1) * HALF_MAX_WORDS, xSlot, n0, len);
        }

        int windowLen = 0;
        boolean squaring = false;
        boolean first = true;
        for (int word = yLen - 1; word >= 0; word--) {
            for (int bit = 31; bit >= 0; bit--) {
                if (squaring) {
                    montgomerySquare(result, result, n, 0, n0, len);
                }
                // Only the low 32 bits of y[word] are tested, because the bit shift is done in
                // int.
                if ((y[word] & 1 << bit) != 0L) {
                    if (windowLen == 0) {
                        windowLen = 1;
                        windowValue = 0;
                        // too few bits left for a full window: multiply by x
                        if (word == 0 && bit < 4) {
                            montgomeryMultiply(result, result, rr, n, 0, 0, xSlot, n0, len);
                            squaring = true;
                            windowLen = 0;
                        }
                    } else {
                        windowLen++;
                        windowValue += bitWeights[windowLen];
                    }
                } else if (windowLen > 0) {
                    windowLen++;
                }
                if (windowLen == 5) {
                    if (!first) {
                        montgomeryMultiply(result, result, rr, n, 0, 0, windowValue * HALF_MAX_WORDS, n0, len);
                    } else {
                        copyInto(result, rr, 0, windowValue * HALF_MAX_WORDS, len);
                        first = false;
                        squaring = true;
                    }
                    windowLen = 0;
                }
            }
        }
        fromMontgomery(result, result, n, n0, len);

        return 1;
    }

    /**
     * Schoolbook multiplication: v = x * y, with an unrolled path for 8x8 words.
     */
    private static void multiplyBasic (int v[], int x[], int y[], int xOff, int yOff, int xLen, int yLen) {

        // 8x8 words
        if ((xLen == 8) && (yLen == 8) && (xOff == 0) && (yOff == 0)) {
            UnrolledMultiplier.multiply8(v, x, y);
            return;
        }

        // The scratch word array holds xLen+1 words, so xLen must be at most 34.
        int w[] = new int[35];

        // Zeros in v[0, ..., xLen + yLen - 1]
        Arrays.fill(v, 0, xLen + yLen, 0);  // initialize

        for (int i = 0; i < yLen; i++) {
            multiplyByWord(w, x, xOff, y[i + yOff], xLen);
            // Each row adds xLen+1 words at offset i, and its final carry is dropped; v needs
            // xLen+yLen words, and the top row reaches exactly that.
            addArrays(v, v, w, i, xLen + 1);
        }
    }

    /**
     * Schoolbook multiplication: v = x * y (long version).
     */
    private static void multiplyBasic (long v[], long x[], long y[], int xOff, int yOff, int xLen, int yLen) {

        // 8x8 words
        if ((xLen == 8) && (yLen == 8) && (xOff == 0) && (yOff == 0)) {
            UnrolledMultiplier.multiply8(v, x, y);
            return;
        }

        long w[] = new long[35];

        // Zeros in v[0, ..., xLen + yLen - 1]
        Arrays.fill(v, 0, xLen + yLen, 0);  // initialize

        for (int i = 0; i < yLen; i++) {
            multiplyByWord(w, x, xOff, y[i + yOff], xLen);
            addArrays(v, v, w, i, xLen + 1);
        }
    }

    /**
     * Copies min(x2.length, len) words of x2 from x2Off to result at rOff;
     * zero-fills up to len words when x2 is shorter than len.
     */
    static void copyInto(int result[], int x2[], int rOff, int x2Off, int len) {
        // Only x2.length is compared with len, not the words left after x2Off, so x2Off plus len
        // must fit inside x2.
        System.arraycopy(x2, x2Off, result, rOff, x2.length < len ? x2.length : len);
        if (x2.length < len) {
            Arrays.fill(result, rOff + x2.length, rOff + len, 0);
        }
    }

    /**
     * Copies min(x2.length, len) words of x2 from x2Off to result at rOff (long version).
     */
    static void copyInto(long result[], long x2[], int rOff, int x2Off, int len) {
        System.arraycopy(x2, x2Off, result, rOff, x2.length < len ? x2.length : len);
        if (x2.length < len) {
            Arrays.fill(result, rOff + x2.length, rOff + len, 0L);
        }
    }

    // ==================== Core Arithmetic Operations (int) ====================

    /**
     * Returns result = x - y over len words; returns the final borrow.
     */
    static int subtract(int result[], int x[], int y[], int len) {
        long diff = 0;
        for (int j = 0; j < len; j++) {
            // diff >> 32 is -1 after a borrow, so negating it gives the borrow bit to subtract
            // from the next word.
            diff = u(x[j]) - u(y[j]) - ((int)-(diff >> 32));
            result[j] = (int)diff;
        }
        return (int)-(diff >> 32);
    }

    /**
     * Returns result = x - y over len words; returns the final borrow (long version).
     */
    static int subtract(long result[], long x[], long y[], int len) {
        long diff = 0;
        for (int i = 0; i < len; i++) {
            // On a borrow the long difference is negative, so its sign bit is the borrow for the
            // next word.
            diff = x[i] - y[i] - (diff >>> 63);
            result[i] = lo32(diff);
        }
        return (int)(diff >>> 63);
    }

    /**
     * Returns result = (x - y) mod n for x, y < n.
     */
    static int modSubtract(int result[], int x[], int y[], int modulus[], int len) {
        // No borrow means x >= y, and the difference is already below the modulus.
        if (subtract(result, x, y, len) == 0) {
            return 1;
        } else {
            // on borrow the modulus is added back
            return addArrays(result, result, modulus, 0, len) != 0 ? 1 : 0;
        }
    }

    /**
     * Returns result = (x - y) mod n for x, y < n (long version).
     */
    static int modSubtract(long result[], long x[], long y[], long modulus[], int len) {
        if (subtract(result, x, y, len) == 0) {
            return 1;
        } else {
            return addArrays(result, result, modulus, 0, len) != 0 ? 1 : 0;
        }
    }

    /**
     * Test bit.
     */
    static boolean testBit(int[] x, int n) {
        // n >>> 5 selects the word and n & 31 the bit within it.
        return (x[n >>> 5] & (1 << (n & ((1 << 5) - 1)))) != 0;
    }

    /**
     * Test bit (long version).
     */
    static boolean testBit(long[] x, int n) {
        return (x[n >>> 5] & (1 << (n & ((1 << 5) - 1)))) != 0;
    }

    /**
     * Computes -val^-1 mod 2^32 as -(val^(2^31 - 1)).
     * Returns 0 if val is even (invalid input).
     */
    static int negInverse(int val) {
        // Even values have no inverse mod 2^32, and 0 makes montgomeryMultiply fall back to the
        // plain path.
        if ((val & 1) == 0) {
            return 0;
        }
        long pU = u(val);
        
        // The loop computes val^(2^31-1): each round squares and multiplies, p = p^2 * val, so the
        // exponent goes 1, 3, 7 and so on, reaching 2^31-1 after 30 rounds. The unit group mod
        // 2^32 has exponent 2^30, so val^(2^31-1) equals val^-1.
        for (int i = 0; i < 30; i++) {
            // Masking to 32 bits after each step keeps the value below 2^32, so the next product
            // fits in 64 bits.
            pU = ll(pU * pU);
            pU = ll(pU * u(val));
        }
        return (int) (0L - pU);
    }

    /**
     * Checks whether the first len words are all zero.
     */
    static boolean isZero(int val[], int len) {
        int pos = len - 1;
        while (pos >= 0 && val[pos] == 0) {
            --pos;
        }
        return pos < 0;
    }

    /**
     * Checks whether the first len words are all zero (long version).
     */
    static boolean isZero(long val[], int len) {
        int pos = len - 1;
        while (pos >= 0 && val[pos] == 0) {
            --pos;
        }
        return pos < 0;
    }

    /**
     * Squares x[xr..] with montgomeryMultiply; the result goes to result[0..].
     */
    private static void montgomerySquare(int result[], int x[], int n[], int xr, int n0, int len) {
        montgomeryMultiply(result, x, x, n, 0, xr, xr, n0, len);
    }

    /**
     * Squares x[xr..] with montgomeryMultiply; the result goes to result[0..] (long version).
     */
    private static void montgomerySquare(long result[], long x[], long n[], int xr, int n0, int len) {
        montgomeryMultiply(result, x, x, n, 0, xr, xr, n0, len);
    }

    /**
     * Converts x into the form used by montgomeryMultiply, storing it at result[xr..]:
     * x * 2^(32*(len+1)) mod n when the Montgomery core applies, otherwise a plain copy.
     */
    private static void montgomeryProduct(int[] result, int x[], int n[], int xr, int n0, int len) {
        // c1 has room for 2*len+1 words, because x is placed above len+1 zero words.
        int c1[] = new int[MAX_WORDS + 1];
        
        if ((n0 & 1) != 0
                && (len == 8 || len == 32 || len == 16)) {
            Arrays.fill(c1, 0, len + 1, 0);  // clear
            // Placing x at word len+1 multiplies it by 2^(32*(len+1)), matching the len+1
            // reduction rounds in montgomeryCore.
            copyInto(c1, x, len + 1, 0, len);
            // The remainder of the division is x in Montgomery form, written at result[xr..].
            divideAndRemainder(null, result, c1, n, xr, len + 1, len + len + 1, len);
        } else {
            copyInto(result, x, xr, 0, len);
        }

    }

    /**
     * Converts x into the form used by montgomeryMultiply (long version).
     */
    private static void montgomeryProduct(long result[], long x[], long n[], int xr, int n0, int len) {
        long c1[] = new long[MAX_WORDS + 1];
        if ((n0 & 1) != 0
                && (len == 8 || len == 32 || len == 16)) {
            Arrays.fill(c1, 0, len + 1, 0L);  // clear
            copyInto(c1, x, len + 1, 0, len);
            divideAndRemainder(null, result, c1, n, xr, len + 1, len + len + 1, len);
        } else {
            copyInto(result, x, xr, 0, len);
        }
    }

    /**
     * Converts x back from Montgomery form by multiplying it with 1.
     */
    private static void fromMontgomery(int p[], int x[], int n[], int n0, int len) {
        // The array is cleared to len words so that the multiplier equals exactly 1.
        int w[] = new int[HALF_MAX_WORDS];
        setWord(w, 0, 1, len);
        montgomeryMultiply(p, x, w, n, 0, 0, 0, n0, len);
    }

    /**
     * Converts x back from Montgomery form by multiplying it with 1 (long version).
     */
    private static void fromMontgomery(long p[], long x[], long n[], int n0, int len) {
        long w[] = new long[HALF_MAX_WORDS];
        setWord(w, 0, 1, len);
        montgomeryMultiply(p, x, w, n, 0, 0, 0, n0, len);
    }

    // ==================== Word Masks ====================

    /**
     * Zero-extends a 32-bit word to long.
     */
    private static long u(int l) {
        // The shift pair keeps only the low 32 bits, so -1 becomes 4294967295.
        return (((long)l)) << 32 >>> 32;
    }

    /**
     * Keeps the low 32 bits of a long.
     */
    private static long ll(long l) {
        return (l << 32) >>> 32;
    }

    /**
     * Keeps the low 32 bits of a long word.
     */
    private static long lo32(long word) {
        return (word << 32) >>> 32;
    }
}
