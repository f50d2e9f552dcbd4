/*
 * Unchecked exception signalling that an object could not be converted to a DTO; its constructors
 * pass any message and cause unchanged to RuntimeException.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception;

/**
 * Ошибка конвертации объекта в DTO
 */
public class EntityConvertingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityConvertingException() {
    }

    public EntityConvertingException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntityConvertingException(String message) {
        super(message);
    }

    public EntityConvertingException(Throwable cause) {
        super(cause);
    }
}
