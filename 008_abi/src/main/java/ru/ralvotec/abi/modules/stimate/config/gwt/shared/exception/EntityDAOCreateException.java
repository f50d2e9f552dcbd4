/*
 * Unchecked exception raised when a DAO for an entity cannot be created; the constructors pass any
 * message and cause through to RuntimeException, so methods need not declare it.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception;

/**
 * Ошибка создания DAO для entity
 */
public class EntityDAOCreateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityDAOCreateException() {
    }

    public EntityDAOCreateException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntityDAOCreateException(String message) {
        super(message);
    }

    public EntityDAOCreateException(Throwable cause) {
        super(cause);
    }
}
