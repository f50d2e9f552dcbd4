package ru.ZalteVio.Install;

/**
 * Неверные аргументы командной строки установщика.
 */
public class ArgumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public ArgumentException(String message) {
        super(message);
    }
}
