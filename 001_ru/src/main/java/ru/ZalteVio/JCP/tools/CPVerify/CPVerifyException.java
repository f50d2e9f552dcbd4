package ru.ZalteVio.JCP.tools.CPVerify;

/**
 * Ошибка контроля целостности файлов: репозиторий не читается или не записывается.
 */
public class CPVerifyException extends Exception {

    private static final long serialVersionUID = 1L;

    public CPVerifyException(String message) {
        super(message);
    }

    public CPVerifyException(String message, Throwable cause) {
        super(message, cause);
    }
}
