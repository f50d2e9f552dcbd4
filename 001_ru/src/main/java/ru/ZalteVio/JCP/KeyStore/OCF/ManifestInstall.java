/*
 * Entry point that always runs the OCF package installation. It ignores its arguments and passes
 * -install, with Install's class list and jar names, to the shell installer, whose exceptions
 * propagate rather than becoming an exit status.
 */
package ru.ZalteVio.JCP.KeyStore.OCF;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.util.prefs.BackingStoreException;

import ru.ZalteVio.Install.ArgumentException;
import ru.ZalteVio.Install.ShellInstaller;

public class ManifestInstall
{
  private ManifestInstall()
  {
  }

  /** 
   * Runs the installer with the fixed argument "-install".
   */
  public static void main(String[] argv) throws BackingStoreException, IOException, ArgumentException
  {
    URL implFileLocation = (URL) AccessController.doPrivileged(new ManifestCodeLocationAction());

    ShellInstaller.makeAction(implFileLocation, Install.registeredClasses, Install.jarFiles, new String[]{"-install"});
  }
}
