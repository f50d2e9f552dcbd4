/*
 * Entry point that ignores its arguments and passes JCryptoPInstaller's target and options to
 * ShellInstaller.makeAction.
 */
package ru.ZalteVio.Crypto;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.util.prefs.BackingStoreException;

import ru.ZalteVio.Install.ArgumentException;
import ru.ZalteVio.Install.ShellInstaller;

/**
 * Запускает установку через {@link ShellInstaller} с ключом <i>-install</i>,
 * используя расположение данного класса.
 */
public class ManifestInstall {


   /**
     Запрет на создание экземпляров.
   */
   private ManifestInstall() {
   }


    public static void main(String[] args)throws  BackingStoreException, 
        IOException, ArgumentException
    
    { 
      // The privileged ManifestInstallLocation action gives the URL of this class's code source,
      // or null when there is none. The cast is needed because the raw doPrivileged returns
      // Object.
      ShellInstaller.makeAction(
        (URL)AccessController.doPrivileged( new ManifestInstallLocation() ),
        JCryptoPInstaller.installTarget, 
        JCryptoPInstaller.installOptions, 
        new String[] {"-install"}
      );
        
    }
    

}
