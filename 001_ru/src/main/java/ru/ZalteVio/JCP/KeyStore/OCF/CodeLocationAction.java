/*
 * Returns the URL the Install class was loaded from, or null when it has no code source.
 */
package ru.ZalteVio.JCP.KeyStore.OCF;

import java.security.CodeSource;
import java.security.PrivilegedAction;

final class CodeLocationAction implements PrivilegedAction {
  public Object run() {
      CodeSource cs =
        Install.class.getProtectionDomain().getCodeSource();
      return (cs != null ? cs.getLocation() : null);
  }
}
