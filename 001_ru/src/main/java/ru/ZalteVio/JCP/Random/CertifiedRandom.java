/*
 * Wraps a system SecureRandom that, at construction and under the default LocalMutex, takes a
 * stored seed and then hands 32 fresh bytes to SeedWriter. Later calls behave like CPRandom:
 * synchronized reads from source, with seeds mixed in through setSeed. The static
 * getPRSGStatistics draws 2500 bytes from any RandomInterface and applies monobit, poker, runs and
 * longest-run bounds to the 20000 bits.
 */
package ru.ZalteVio.JCP.Random;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.SecureRandom;

import ru.ZalteVio.JCP.KeyStore.MutexInterface;
import ru.ZalteVio.JCP.tools.JCPLogger;
import ru.ZalteVio.JCP.tools.LocalMutex;

/**
 * Датчик с сохраняемым состоянием: начальное значение хранится в настройках пользователя,
 * смешивается с системным датчиком при каждом запуске и заменяется новым (под общей
 * блокировкой). Выход проверяется статистическими тестами (FIPS 140-1).
 */
public class CertifiedRandom extends SeedableRandom {

    private static final long serialVersionUID = 1L;

    /** Объём выборки статистических тестов, байт (20000 бит). */
    private static final int SAMPLE_BYTES = 2500;

    private final SecureRandom source = new SecureRandom();

    public CertifiedRandom() {
        MutexInterface mutex = LocalMutex.getDefault();
        try {
            // Locking happens before the inner try, so unlockFinally runs only once the lock was
            // taken.
            AccessController.doPrivileged(new MutexLocker(this, mutex));
            try {
                byte[] seed = (byte[]) AccessController.doPrivileged(new SeedReader());
                if (seed != null) {
                    source.setSeed(seed);
                }
                byte[] next = new byte[32];
                source.nextBytes(next);
                AccessController.doPrivileged(new SeedWriter(next));
            } finally {
                mutex.unlockFinally();
            }
        } catch (PrivilegedActionException | RuntimeException e) {
            JCPLogger.ignoredException(e);
        }
    }

    @Override
    public synchronized void makeRandom(byte[] message, int offset, int length) {
        byte[] b = new byte[length];
        source.nextBytes(b);
        System.arraycopy(b, 0, message, offset, length);
    }

    @Override
    public synchronized void setRandomSeed(byte[] seed) {
        if (seed != null && seed.length != 0) {
            source.setSeed(seed);
        }
    }

    @Override
    public void setRandomSeed(RandomInterface another) {
        if (another != null && another.isReady()) {
            byte[] seed = new byte[32];
            another.makeRandom(seed, 0, seed.length);
            setRandomSeed(seed);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Статистические тесты датчика на 20000 битах: частот, покер, серий и длинной серии
     * (границы FIPS 140-1).
     * @return прошёл ли датчик все тесты
     */
    public static boolean getPRSGStatistics(RandomInterface random) {
        byte[] s = new byte[SAMPLE_BYTES];
        random.makeRandom(s, 0, s.length);
        int ones = 0;
        int[] poker = new int[16];
        int[] runs0 = new int[7];
        int[] runs1 = new int[7];
        int run = 0;
        int prev = -1;
        int longest = 0;
        for (int i = 0; i < s.length * 8; i++) {
            // Bits are taken most significant first: i = 0 is bit 7 of s[0], and i = 9 is bit 6 of
            // s[1].
            int bit = (s[i >> 3] >> (7 - (i & 7))) & 1;
            ones += bit;
            if (bit == prev) {
                run++;
            } else {
                // A finished run is counted under its bit value; runs of length 6 and over share
                // slot 6.
                if (prev >= 0) {
                    (prev == 1 ? runs1 : runs0)[Math.min(run, 6)]++;
                }
                prev = bit;
                run = 1;
            }
            // Updated on every bit, so the final run is covered too; the statement after the loop
            // records that run's count.
            longest = Math.max(longest, run);
        }
        (prev == 1 ? runs1 : runs0)[Math.min(run, 6)]++;
        for (byte b : s) {
            // Each byte gives two 4-bit values, 5000 in all.
            poker[(b >> 4) & 0xF]++;
            poker[b & 0xF]++;
        }
        long sum = 0;
        for (int p : poker) {
            sum += (long) p * p;
        }
        // Poker statistic: with all 16 counts equal to 312.5, the sum is 1562500 and x is 0, below
        // the 1.03 lower bound.
        double x = 16.0 / 5000 * sum - 5000;
        // Index 0 is unused; row n gives inclusive bounds for runs of length n, and the last row
        // covers length 6 and over.
        int[][] bounds = {{}, {2267, 2733}, {1079, 1421}, {502, 748}, {223, 402}, {90, 223}, {90, 223}};
        boolean runsOk = true;
        for (int len = 1; len <= 6; len++) {
            runsOk &= runs0[len] >= bounds[len][0] && runs0[len] <= bounds[len][1]
                && runs1[len] >= bounds[len][0] && runs1[len] <= bounds[len][1];
        }
        // Monobit requires 9655 to 10345 ones, and the longest run of either bit must be under 34.
        return ones > 9654 && ones < 10346 && x > 1.03 && x < 57.4 && runsOk && longest < 34;
    }
}
