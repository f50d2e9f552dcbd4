package ru.ZalteVio.JCP.tools;

/**
 * Проверка права приложения на работу с классом криптопровайдера (лицензия).
 */
public final class Starter {

    private Starter() {
    }

    /**
     * @throws LicenseException если действующей лицензии нет.
     */
    public static synchronized void check(Class checkClass) {
        try {
            License.forClass(checkClass).check();
        } catch (LicenseException e) {
            JCPLogger.error(checkClass.getName() + ": " + e.getMessage(), e);
            throw e;
        }
    }
}
