/*
 * Returns the bytes of its seed in a repeating cycle, so its output is fully predictable.
 */
package ru.ZalteVio.JCP.Random;

/**
 * Датчик для тестов (SecureRandom "ConstPRNG"): повторяет начальное значение по кругу
 * (без значения - нулевые байты).
 */
public final class ConstRandom extends SeedableRandom {

    private static final long serialVersionUID = 1L;

    /**
     * One zero byte by default, so output is all zeros until a seed is set.
     */
    private byte[] seed = new byte[1];
    private int index;

    @Override
    public synchronized void makeRandom(byte[] message, int offset, int length) {
        for (int i = 0; i < length; i++) {
            message[offset + i] = seed[index];
            // The position carries across calls: seed {1,2,3} and two calls of length 2 give 1,2
            // and then 3,1.
            index = (index + 1) % seed.length;
        }
    }

    @Override
    public synchronized void setRandomSeed(byte[] another) {
        if (another != null && another.length != 0) {
            // Copied so later changes to the caller's array do not alter output; the cycle
            // restarts at index 0.
            seed = another.clone();
            index = 0;
        }
    }

    @Override
    public void setRandomSeed(RandomInterface another) {
        if (another != null && another.isReady()) {
            byte[] b = new byte[32];
            another.makeRandom(b, 0, b.length);
            setRandomSeed(b);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
