/*
 * Privileged action that sets the given system property. It returns the value that was set, not
 * the previous one that System.setProperty reports.
 */
package ru.ZalteVio.JCP.tools;

import java.security.PrivilegedAction;

/** Устанавливает системное свойство */
final class SetPropertyAction implements PrivilegedAction {

final String key;
final String value;

SetPropertyAction(String key, String value) {
  this.key = key;
  this.value = value;
}

public Object run() {
  System.setProperty(key, value);
  return value;
}

}
