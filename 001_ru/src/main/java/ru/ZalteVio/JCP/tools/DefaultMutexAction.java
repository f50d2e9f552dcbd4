/*
 * Privileged action whose run returns LocalMutex.getDefault() unchanged.
 */
package ru.ZalteVio.JCP.tools;

import java.security.PrivilegedAction;

/** Создание базового LocalMutex. */
final class DefaultMutexAction implements PrivilegedAction {

public Object run() {
  return LocalMutex.getDefault();
}

}
