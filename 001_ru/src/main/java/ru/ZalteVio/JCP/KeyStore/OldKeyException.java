package ru.ZalteVio.JCP.KeyStore;

import java.security.UnrecoverableKeyException;

/**
 * Ключ контейнера записан в устаревшем формате и не может быть прочитан.
 */
public class OldKeyException extends UnrecoverableKeyException {

    private static final long serialVersionUID = 1L;

    public OldKeyException(String message) {
        super(message);
    }
}
