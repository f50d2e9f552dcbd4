/*
 * Carries one validation failure as a property name plus a message for the user. An instance is
 * filled through the two-argument constructor or through the setters, and either field may stay
 * null.
 */
package ru.ralvotec.abi.common.gwt.client.validation;

import java.io.Serializable;

/**
 * Нарушение правила проверки: свойство и сообщение для пользователя.
 */
public class ConstraintViolation implements Serializable {

  private static final long serialVersionUID = 1L;

  private String property;

  private String message;

  /**
   * An empty constructor lets serialization create a blank instance and fill the fields through
   * the setters.
   */
  public ConstraintViolation() {
  }

  public ConstraintViolation(String property, String message) {
    this.property = property;
    this.message = message;
  }

  public String getProperty() {
    return property;
  }

  public void setProperty(String property) {
    this.property = property;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
