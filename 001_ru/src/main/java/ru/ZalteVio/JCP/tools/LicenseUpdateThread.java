/*
 * Thread that calls setNewLicense on the given license and logs any exception through JCPLogger
 * instead of propagating it.
 */
package ru.ZalteVio.JCP.tools;

/** Нить запроса новой лицензии */
class LicenseUpdateThread extends Thread {

final License license;

LicenseUpdateThread(License license) {
  super();
  this.license = license;
}

public void run() {
    try {
      license.setNewLicense();
    } catch (Exception e) {
        JCPLogger.error(e.toString());
    }
}

}
