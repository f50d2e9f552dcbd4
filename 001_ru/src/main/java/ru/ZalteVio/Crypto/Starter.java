package ru.ZalteVio.Crypto;

/**
 * Делегирует проверку класса в {@link ru.ZalteVio.JCP.tools.Starter}.
 */
public class Starter {

    private Starter() {

    }

    /**
     * Synchronized on this class, so concurrent checks run one at a time.
     */
    public static synchronized void check(final Class checkClass) {
        ru.ZalteVio.JCP.tools.Starter.check(checkClass);
    }
}
