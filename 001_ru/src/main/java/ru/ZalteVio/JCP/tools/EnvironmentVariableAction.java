/*
 * Privileged action that reads the environment variable named at construction and returns its
 * value, or null when it is unset.
 */
package ru.ZalteVio.JCP.tools;

import java.security.PrivilegedAction;

/** Извлекает переменную окружения. */
final class EnvironmentVariableAction implements PrivilegedAction {

final String name;

EnvironmentVariableAction(String name) {
  this.name = name;
}

public Object run() {
  String result = null;
  // Any Throwable from System.getenv, such as a SecurityException, also gives null.
  try {
    result = System.getenv(name);
  } catch (Throwable t) {
      result = null;
  }
  return result;
}

}
