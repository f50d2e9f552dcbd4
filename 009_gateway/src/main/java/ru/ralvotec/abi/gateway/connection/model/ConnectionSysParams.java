/*
 * Wraps a copied list of system parameters and answers name lookups that ignore case, with
 * shortcuts for the "GUID" and "Application" entries.
 */
package ru.ralvotec.abi.gateway.connection.model;

import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Системные параметры.
 */
public class ConnectionSysParams {

  private static final String PARAM_APPLICATION = "Application";
  private static final String PARAM_GUID = "GUID";

  private List<ConnectionSysParam> params = Collections.emptyList();

  public ConnectionSysParams(List<ConnectionSysParam> params) {
    this.params = new ArrayList<>(params);
  }

  public List<ConnectionSysParam> getParams() {
    return params;
  }

  public ConnectionSysParam getParamByName(@Nonnull String name) {
    return FluentIterable.from(params)
        .firstMatch(p -> p.getName().equalsIgnoreCase(name))
        .orNull();
  }

  public String getValueByName(@Nonnull String name) {
    return getValueByName(name, null);
  }

  /**
   * Takes the value of the first name match that ignores case. It returns defaultValue when
   * nothing matches or the value is null.
   */
  public String getValueByName(@Nonnull String name, String defaultValue) {
    final String result = FluentIterable.from(params)
        .firstMatch(p -> p.getName().equalsIgnoreCase(name))
        .transform(p -> p.getValue())
        .orNull();
    return result != null ? result : defaultValue;
  }

  /**
   * Never returns null: when the "GUID" entry is missing or its value is null, the result is an
   * empty string.
   */
  public String getGuid() {
    return getValueByName(PARAM_GUID, "");
  }

  /**
   * Unlike getGuid, this returns null when no "Application" entry exists.
   */
  public String getApplication() {
    return getValueByName(PARAM_APPLICATION);
  }
}
