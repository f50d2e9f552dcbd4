/*
 * Holds the module identifier string that ErrorClientModule returns from getId.
 */
package ru.ralvotec.abi.modules.error;

public final class ErrorConstants
{
  public static final String MODULE_ID = "error";

  private ErrorConstants()
  {

  }

}
