/*
 * Serializable payload for self-registration: username, email and password as plain string fields,
 * plus a string map for any extra fields. The map starts empty and is returned and replaced as is,
 * so callers can put values straight into getParams().
 */
package ru.ralvotec.abi.modules.security.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Запрос на самостоятельное создание учетной записи; {@code params} - значения полей, добавленных
 * расширениями формы.
 */
public class AccountCreateRequest implements Serializable {

  private static final long serialVersionUID = 1L;

  private String username;

  private String email;

  private String password;

  /**
   * Never null on a new object. setParams stores whatever it is given, null included.
   */
  private Map<String, String> params = new HashMap<>();

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Map<String, String> getParams() {
    return params;
  }

  public void setParams(Map<String, String> params) {
    this.params = params;
  }
}
