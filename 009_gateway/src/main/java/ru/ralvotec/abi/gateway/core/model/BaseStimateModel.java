/*
 * Serializable base for the gateway models that gives subclasses helpers for turning null into a
 * default.
 */
package ru.ralvotec.abi.gateway.core.model;

import java.io.Serializable;

public class BaseStimateModel implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Returns defaultValue only when value is null; getSafeBoolean uses FALSE as that default and
   * getSafeInteger uses 0.
   */
  protected <T> T getSafeValue(T value, T defaultValue) {
    return value != null ? value : defaultValue;
  }

  protected Boolean getSafeBoolean(Boolean value) {
    return getSafeValue(value, Boolean.FALSE);
  }

  protected Integer getSafeInteger(Integer value) {
    return getSafeValue(value, 0);
  }
}
