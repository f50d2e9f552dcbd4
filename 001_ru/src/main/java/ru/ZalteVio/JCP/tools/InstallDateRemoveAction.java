/*
 * Privileged action that removes the getInstDatePrefName entry from the license's getSpecialNode
 * node. It always returns null.
 */
package ru.ZalteVio.JCP.tools;

import java.security.PrivilegedAction;

/** Действие удаления даты инсталляции */
class InstallDateRemoveAction implements PrivilegedAction {

final AbstractLicense license;

InstallDateRemoveAction(AbstractLicense license) {
  this.license = license;
}

public Object run() {
  license.getSpecialNode().remove(license.getInstDatePrefName());
  return null;
}

}
