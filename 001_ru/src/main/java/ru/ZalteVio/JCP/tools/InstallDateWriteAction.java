/*
 * Privileged action that stores the given value under the license's getInstDatePrefName key in its
 * getSpecialNode node. It is the counterpart of InstallDateRemoveAction and returns null.
 */
package ru.ZalteVio.JCP.tools;

import java.security.PrivilegedAction;

/** Действие записи даты инсталляции */
class InstallDateWriteAction implements PrivilegedAction {

final AbstractLicense license;
final String          value;

InstallDateWriteAction(AbstractLicense license, String value) {
  this.license = license;
  this.value = value;
}

public Object run() {
  license.getSpecialNode().put(license.getInstDatePrefName(), value);
  return null;
}

}
