/*
 * Bit flags for a rights value. Each constant is a distinct power of two, so flags combine with |
 * and are tested with &; for example, 0x0009 means IsAdmin plus Configurator.
 */
package ru.ralvotec.abi.gateway.connection.model;

public final class ConnectionUserRights {

  public static final int UserOption_IsAdmin = 0x0001;

  public static final int UserOption_NotUpdates = 0x0002;

  public static final int UserOption_IsGroup = 0x0004;

  public static final int UserOption_Configurator = 0x0008;
  public static final int UserOption_Hidden = 0x0010;
  public static final int UserOption_DisablePasswordChange = 0x0020;

  private ConnectionUserRights() {
  }
}
