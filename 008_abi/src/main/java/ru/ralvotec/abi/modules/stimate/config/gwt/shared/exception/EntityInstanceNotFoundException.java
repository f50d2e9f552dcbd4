/*
 * Unchecked exception for an entity record that is missing from the database; most constructors
 * simply forward a message and cause to RuntimeException.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception;

/**
 * Исключение, если соответствующий объект не найден в БД
 */
public class EntityInstanceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityInstanceNotFoundException() {
    }

    /**
     * Builds the message from the class's fully qualified name and the id, so id 5 gives "... id =
     * 5 ...". A null id prints as "null", while a null entityClass throws NullPointerException.
     */
    public EntityInstanceNotFoundException(Integer id, Class<?> entityClass) {
        super("Сущность " + entityClass.getName() + " id = " + id +  " не найдена");
    }

    public EntityInstanceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntityInstanceNotFoundException(String message) {
        super(message);
    }

    public EntityInstanceNotFoundException(Throwable cause) {
        super(cause);
    }
}
