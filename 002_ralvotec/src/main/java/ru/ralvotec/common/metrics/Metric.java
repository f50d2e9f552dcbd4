/*
 * Serializable metric whose value is read back as a string.
 */
package ru.ralvotec.common.metrics;

import java.io.Serializable;

public interface Metric extends Serializable {

  public String getValue();

}
