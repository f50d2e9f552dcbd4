/*
 * Privileged action that returns the system property named at construction, or null when it is
 * unset.
 */
package ru.ZalteVio.JCP.tools;

import java.security.PrivilegedAction;

/** Извлекает системное свойство */
final class GetPropertyAction implements PrivilegedAction {

final String key;

GetPropertyAction(String key) {
  this.key = key;
}

public Object run() {
  return System.getProperty(key);
}

}
