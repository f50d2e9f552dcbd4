/*
 * Checked exception for JCP configuration errors, built with or without a cause.
 */
package ru.ZalteVio.JCP.pref;

/**
 * Ошибка настройки JCP.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
