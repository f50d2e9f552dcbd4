package ru.ralvotec.abi.modules.security.authn;

import org.springframework.security.core.AuthenticationException;

/**
 * Базовая ошибка, возникшая в процессе аутентификации
 */
public class VerbosedAuthenticationException extends AuthenticationException {
    /**
     * Kept fixed so serialized instances stay compatible across builds; Spring Security exceptions
     * are Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param msg the detail message.
     */
    public VerbosedAuthenticationException(String msg) {
        super(msg);
    }

    /**
     * @param msg the detail message.
     * @param t   the root cause
     */
    public VerbosedAuthenticationException(String msg, Throwable t) {
        super(msg, t);
    }
}
