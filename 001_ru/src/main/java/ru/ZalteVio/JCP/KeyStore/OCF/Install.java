/*
 * Installs and uninstalls the OCF key store package for the shell installer framework. parseArgs
 * only stores the settings object, which install and uninstall then read, so it has to be called
 * first. install checks the class names, copies the jar, writes default reader preferences, and
 * registers the key store and control panel classes. On failure it undoes the steps it had
 * completed. uninstall unregisters both classes, optionally drops the reader preferences and
 * removes the jar.
 */
package ru.ZalteVio.JCP.KeyStore.OCF;

import java.net.URL;
import java.security.AccessController;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import ru.ZalteVio.Install.ArgumentException;
import ru.ZalteVio.Install.FileTools;
import ru.ZalteVio.Install.GeneralSettingsInterface;
import ru.ZalteVio.Install.PackageInterface;
import ru.ZalteVio.Install.ShellInstaller;
import ru.ZalteVio.JCP.ControlPane.MainControlPaneConfig;
import ru.ZalteVio.JCP.Install.JCPInstaller;
import ru.ZalteVio.JCP.KeyStore.KeyStoreConfig;
import ru.ZalteVio.JCP.pref.JCPPref;
import ru.ZalteVio.JCP.tools.JCPLogger;

public class Install implements PackageInterface
{
  public static final String PACKAGE_NICKNAME = "OCF";

  private GeneralSettingsInterface settings = null;

  public static final String[] jarFiles = {"OCF.jar"};


  /**
   * Maps each class name this package registers to "true"; both this class and ManifestInstall
   * hand it to ShellInstaller.
   */
  public static final Map registeredClasses = new HashMap(1);
  
  static
  {
    registeredClasses.put(Install.class.getName(), "true");
  }

  public String nickname()
  {
    return PACKAGE_NICKNAME;
  }
  
  public void parseArgs(String[] argv, String[] newFileNameList, BitSet defaultArgs, GeneralSettingsInterface newSettings) throws ArgumentException
  {
    settings = newSettings;
  }
  
  public void install() throws Exception
  {
    String jcpClass = null;
    String jcpDialogClass = null;
    boolean dialogInstalled = false;
    boolean success = false;
    boolean jcpInstalled = false;
    boolean copied = false;
    try
    {
      // Testing correctness
      OCFStore sampleStore = new OCFStore();
      jcpClass = OCFStore.class.getName();
      jcpDialogClass = PageOCF.class.getName();
      
      // A mismatch is only logged, and installation goes on.
      if (!"ru.ZalteVio.JCP.KeyStore.OCF.OCFStore".equals(jcpClass))
        JCPLogger.error("ru.ZalteVio.JCP.KeyStore.OCF.OCFStore != "+jcpClass);
      
      if (!"ru.ZalteVio.JCP.KeyStore.OCF.PageOCF".equals(jcpDialogClass))
        JCPLogger.error("ru.ZalteVio.JCP.KeyStore.OCF.PageOCF != "+jcpDialogClass);
      
      // Copy files
      JCPInstaller.copyFileWithCheck("OCF.jar", settings);
      copied = true;
      
      // Making changes
      ReaderConfig.saveDefault();
      
      // The flags record whether these calls added the classes, so the rollback removes only
      // entries that this run added.
      jcpInstalled = KeyStoreConfig.getConfig().addClassUnchecked(jcpClass);
      dialogInstalled = MainControlPaneConfig.getConfig().addClassUnchecked(jcpDialogClass);
      success = true;
    }
    finally
    {
      // Roll back partial changes on failure
      if (!success && dialogInstalled)
        MainControlPaneConfig.getConfig().removeClass(PageOCF.class.getName());
      if (!success && jcpInstalled)
        KeyStoreConfig.getConfig().removeClass(OCFStore.class.getName());
      if (!success && copied)
      {
        FileTools.removeFile("OCF.jar", settings);
      }
    }
  }

  public void uninstall() throws Exception
  {
    KeyStoreConfig.getConfig().removeClass("ru.ZalteVio.JCP.KeyStore.OCF.OCFStore");
    MainControlPaneConfig.getConfig().removeClass("ru.ZalteVio.JCP.KeyStore.OCF.PageOCF");
    
    // The preference node written through ReaderConfig is dropped only when the settings ask for
    // settings removal.
    if (settings.isRemoveSettings())
    {
      JCPPref prf = new JCPPref(ReaderConfig.class);
      prf.removeNode();
    }
        
    FileTools.removeFile("OCF.jar", settings);
  }

  /**
   * The package takes no command-line options.
   */
  public String[] options()
  {
    return new String[]
    {
    };
  }

  public String[] optionsAnnotation()
  {
    return new String[]
    {
    };
  }
  
  public String depends()
  {
    return "Installer,JCP";
  }

  public static void main(String[] argv)
  {
    // Locates this class's code source with privileges, and exits with status 1 when the shell
    // action reports failure.
    URL implFileLocation = (URL) AccessController.doPrivileged(new CodeLocationAction());

    if (!ShellInstaller.makeActionNoEx(implFileLocation, registeredClasses, jarFiles, argv))
      System.exit(1);
  }
  
}
