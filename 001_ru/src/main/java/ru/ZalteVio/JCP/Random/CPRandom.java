/*
 * Serves bytes from one system SecureRandom under synchronization, with caller seeds mixed in
 * through setSeed.
 */
package ru.ZalteVio.JCP.Random;

import java.security.SecureRandom;

/**
 * Основной датчик JCP (SecureRandom "CPRandom"): системный криптографический датчик,
 * в который подмешиваются переданные начальные значения.
 */
public final class CPRandom extends SeedableRandom {

    private static final long serialVersionUID = 1L;

    private final SecureRandom source = new SecureRandom();

    @Override
    public synchronized void makeRandom(byte[] message, int offset, int length) {
        // Filled into a temporary array and then copied, so offset + length must fit in message or
        // arraycopy throws.
        byte[] b = new byte[length];
        source.nextBytes(b);
        System.arraycopy(b, 0, message, offset, length);
    }

    @Override
    public synchronized void setRandomSeed(byte[] seed) {
        // Null or empty seeds are ignored; SecureRandom.setSeed supplements the existing seed
        // rather than replacing it.
        if (seed != null && seed.length != 0) {
            source.setSeed(seed);
        }
    }

    @Override
    public void setRandomSeed(RandomInterface another) {
        if (another != null && another.isReady()) {
            // Another generator contributes 32 bytes only when its isReady() is true.
            byte[] seed = new byte[32];
            another.makeRandom(seed, 0, seed.length);
            setRandomSeed(seed);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
