/*
 * Privileged action that reads the license's stored bytes from its preference node under
 * getPrefName. Null is the default when the entry is absent.
 */
package ru.ZalteVio.JCP.tools;

import java.security.PrivilegedAction;

/** Действие чтения значения лицензии */
class LicenseReadAction implements PrivilegedAction {

final AbstractLicense license;

LicenseReadAction(AbstractLicense license) {
  this.license = license;
}

public Object run() {
  return license.node.getByteArraySilent(license.getPrefName(), null);
}

}
