package ru.ZalteVio.JCP.tools;

/**
 * Нет действующей лицензии на работу с криптопровайдером.
 */
public class LicenseException extends SecurityException {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
