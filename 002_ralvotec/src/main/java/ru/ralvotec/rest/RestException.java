/*
 * Exception that carries an error of a REST call to the client as plain, settable properties. The
 * properties are HTTP status, code, message, technical details, server exception type names and
 * the original cause. The no-argument constructor plus setters let a serializer rebuild it field
 * by field.
 */
package ru.ralvotec.rest;

import ru.ralvotec.rest.gwt.client.RestSerialazibleException;

/**
 * Error of a REST call as sent to the client: HTTP status and reason, message, stack trace text,
 * the server exception's type and, where it can be sent, the original exception itself.
 */
public class RestException extends RuntimeException implements RestSerialazibleException {

  private static final long serialVersionUID = 1L;

  /**
   * Status and code are kept as strings and are never parsed in this class.
   */
  private String status;
  private String code;
  private String message;
  private String technicalDetails;
  private String type;
  private String typeSimple;
  private Throwable originalCause;

  public RestException() {
  }

  /**
   * The message is copied into the field as well, because getMessage reads the field, not
   * Throwable's own detail message.
   */
  public RestException(String message, Throwable cause) {
    super(message, cause);
    this.message = message;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  /**
   * Returns the settable field, so setMessage changes what callers and logs see; after the
   * no-argument constructor it is null until set.
   */
  @Override
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getTechnicalDetails() {
    return technicalDetails;
  }

  public void setTechnicalDetails(String technicalDetails) {
    this.technicalDetails = technicalDetails;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getTypeSimple() {
    return typeSimple;
  }

  public void setTypeSimple(String typeSimple) {
    this.typeSimple = typeSimple;
  }

  public Throwable getOriginalCause() {
    return originalCause;
  }

  /**
   * Kept apart from Throwable's cause, which can be given only once, through the constructor.
   */
  public void setOriginalCause(Throwable originalCause) {
    this.originalCause = originalCause;
  }
}
