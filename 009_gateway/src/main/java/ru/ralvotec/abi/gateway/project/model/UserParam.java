/*
 * Empty model subclass of BaseStimateModel with a no-arg constructor and a fixed serialVersionUID.
 */
package ru.ralvotec.abi.gateway.project.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class UserParam extends BaseStimateModel {
  private static final long serialVersionUID = 1L;

  public UserParam() {

  }
}
