/*
 * Collects the violations found by a check into a list that starts empty, so a fresh result counts
 * as passed. addConstraintViolation appends to whichever list is current, including one handed in
 * through setConstraintViolations.
 */
package ru.ralvotec.abi.common.gwt.client.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Результат проверки на сервере: пустой список нарушений означает, что проверка пройдена.
 */
public class ValidationResult implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Starts as an empty ArrayList so adding works without a setter call. If setConstraintViolations
   * is given null, a later add throws NullPointerException.
   */
  private List<ConstraintViolation> constraintViolations = new ArrayList<>();

  public List<ConstraintViolation> getConstraintViolations() {
    return constraintViolations;
  }

  public void setConstraintViolations(List<ConstraintViolation> constraintViolations) {
    this.constraintViolations = constraintViolations;
  }

  public void addConstraintViolation(ConstraintViolation violation) {
    constraintViolations.add(violation);
  }
}
