/*
 * Holds database connection parameters and looks them up by connection index or by name. Filtering
 * returns a new ConnectionDbParams over a copied subset, so the original object is left unchanged.
 */
package ru.ralvotec.abi.gateway.connection.model;

import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Параметры соединения с БД.
 */
public class ConnectionDbParams {

  public static final String DRIVER_POSTGRES = "PGDAC";

  /**
   * These are the values of ConnectionDbParam.connectionIndex: 0 selects data connection
   * parameters and 1 selects configuration parameters.
   */
  private static final int DATA_CONNECTION_INDEX = 0;
  private static final int CONFIG_CONNECTION_INDEX = 1;

  private List<ConnectionDbParam> params = Collections.emptyList();

  public ConnectionDbParams(List<ConnectionDbParam> params) {
    // Copies the caller's list, so later changes to that list are not seen here. A null list
    // throws NullPointerException.
    this.params = new ArrayList<>(params);
  }

  /**
   * Returns the internal list itself, so a caller that modifies it changes this object.
   */
  public List<ConnectionDbParam> getParams() {
    return params;
  }

  public ConnectionDbParams forConnectionIndex(int connectionIndex) {
    return new ConnectionDbParams(FluentIterable.from(params)
        .filter(p -> p.getConnectionIndex() == connectionIndex)
        .toList());
  }

  public ConnectionDbParams getDataParams() {
    return forConnectionIndex(DATA_CONNECTION_INDEX);
  }

  public ConnectionDbParams getConfigurationParams() {
    return forConnectionIndex(CONFIG_CONNECTION_INDEX);
  }

  /**
   * Matches names ignoring case and returns the first hit in list order, or null when nothing
   * matches.
   */
  public ConnectionDbParam getParamByName(@Nonnull String name) {
    return FluentIterable.from(params)
        .firstMatch(p -> p.getName().equalsIgnoreCase(name))
        .orNull();
  }

  public String getValueByName(@Nonnull String name) {
    return getValueByName(name, null);
  }

  /**
   * Falls back to defaultValue when no param has the name and also when the found param's value is
   * null. For example, a param "Host" with a null value yields the default.
   */
  public String getValueByName(@Nonnull String name, String defaultValue) {
    final ConnectionDbParam param = FluentIterable.from(params)
        .firstMatch(p -> p.getName().equalsIgnoreCase(name))
        .orNull();
    final String result = param != null ? param.getValue() : null;
    return result != null ? result : defaultValue;
  }
}
