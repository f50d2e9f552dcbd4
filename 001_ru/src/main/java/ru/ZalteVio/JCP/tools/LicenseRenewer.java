/*
 * Asks the user for a replacement license once the current one has expired. The input dialog is
 * prefilled with the user and company names from the current license.
 */
package ru.ZalteVio.JCP.tools;

import java.io.IOException;

import ru.ZalteVio.JCP.ControlPane.InputLicense;
import ru.ZalteVio.JCP.ControlPane.LicenseInputDialog;
import ru.ZalteVio.JCP.pref.ConfigurationException;

/** Продление срока действия лицензии на криптопровайдер */

public final class LicenseRenewer extends LicenseLoader {

private static final String expiredMessage = "Нынешняя лицензия истекла. Введите новую";

protected AbstractLicense getNewLicense() throws Exception {
  InputLicense dlg = new LicenseInputDialog();
  dlg.setTitle(expiredMessage);
  try {
    License   curLicense = new License();
    String u = curLicense.getUserName();
    // An empty stored user name falls back to License.getDefaultUserName.
    if (u.length() == 0) u = License.getDefaultUserName();
    dlg.setUserName(u);
    dlg.setOrgName(curLicense.getCompanyName());
    dlg.setModal(true);  
    dlg.pack();
    dlg.setVisible(true);
    Object key = null;
    // Only an accepted dialog yields a license. Otherwise installation is reported as failed
    // through ConfigurationException.
    if (dlg.isOk()) return (License) dlg.getLicense();
    else throw new ConfigurationException(
                                   "Cannot complete installation of the new license");
  } catch (IOException e) {
      // An IOException from reading the current license is replaced by a new one that carries a
      // fixed message.
      throw new IOException("Cannot read current license");
  }
}

}
