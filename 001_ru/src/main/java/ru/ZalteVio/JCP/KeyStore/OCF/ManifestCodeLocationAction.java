/*
 * Returns the URL the ManifestInstall class was loaded from, or null when it has no code source.
 */
package ru.ZalteVio.JCP.KeyStore.OCF;

import java.security.CodeSource;
import java.security.PrivilegedAction;

final class ManifestCodeLocationAction implements PrivilegedAction {

  public Object run() 
  {
    CodeSource cs = ManifestInstall.class.getProtectionDomain().getCodeSource();
    return (cs != null ? cs.getLocation() : null);
  }

}
