/*
 * Maps SecureRandomSpi calls onto RandomInterface methods, so subclasses supply only the byte
 * source, seeding and readiness.
 */
package ru.ZalteVio.JCP.Random;

import java.security.SecureRandomSpi;

/**
 * Основа датчиков JCP: SecureRandomSpi поверх makeRandom/setRandomSeed.
 */
public abstract class SeedableRandom extends SecureRandomSpi implements RandomInterface {

    private static final long serialVersionUID = 1L;

    @Override
    public int nextInt() {
        byte[] b = new byte[4];
        makeRandom(b, 0, 4);
        // Little-endian: bytes {1,0,0,0} give 1, and {0,0,0,-128} give Integer.MIN_VALUE.
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    @Override
    protected void engineSetSeed(byte[] seed) {
        setRandomSeed(seed);
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        makeRandom(bytes, 0, bytes.length);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        // Seed bytes come from the same makeRandom stream as ordinary output.
        byte[] seed = new byte[numBytes];
        makeRandom(seed, 0, numBytes);
        return seed;
    }
}
