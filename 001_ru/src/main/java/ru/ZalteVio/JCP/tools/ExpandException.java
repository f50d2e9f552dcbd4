package ru.ZalteVio.JCP.tools;

/** Ошибка подстановки свойства в строку (см. {@link PropertyExpander}). */
public class ExpandException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExpandException(String message) {
        super(message);
    }
}
