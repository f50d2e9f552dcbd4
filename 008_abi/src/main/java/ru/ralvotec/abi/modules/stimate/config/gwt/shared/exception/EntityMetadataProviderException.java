/*
 * Unchecked exception thrown when an instance of a metadata provider cannot be created; each
 * constructor hands its message and cause straight to RuntimeException, so it needs no throws
 * clause.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception;

/**
 * Ошибка создания экземпляра провайдера метаданных
 */
public class EntityMetadataProviderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityMetadataProviderException() {
    }

    public EntityMetadataProviderException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntityMetadataProviderException(String message) {
        super(message);
    }

    public EntityMetadataProviderException(Throwable cause) {
        super(cause);
    }
}
