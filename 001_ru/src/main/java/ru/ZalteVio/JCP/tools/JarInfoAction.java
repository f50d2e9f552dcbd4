/*
 * Privileged action that loads a class by name, finds the JAR it came from through
 * JarChecker.getJAR, and reads that JAR's manifest into three labelled strings: the JAR file name,
 * the build and the version.
 */
package ru.ZalteVio.JCP.tools;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** Возвращает информацию о версии и сборке источника класса */
final class JarInfoAction implements PrivilegedAction {

final String className;

JarInfoAction(String className) {
  this.className = className;
}

public Object run() {
  // Stays null when the class is missing, the class is not from a JAR, the JAR has no manifest, or
  // an exception is caught.
  String[] info = null;
  JarFile jar = null;
  try {
    Class cls = Class.forName(className);
    jar = JarChecker.getJAR(cls);
    if (jar != null) {
      Manifest manifest = jar.getManifest();
      if (manifest != null) {
        String implVersion = manifest.getMainAttributes().getValue("Implementation-Version");
        String specVersion = manifest.getMainAttributes().getValue("Specification-Version");
        String name = jar.getName();
        int ind = name.lastIndexOf(File.separatorChar);
        // Keeps only the part after the last separator. For example, /lib/jcp.jar becomes jcp.jar.
        if (ind != -1) name = name.substring(ind + 1);
        String s1 = " build "; String s2 = " version ";
        // For example, Implementation-Version 5 gives " build 5". A missing attribute shows as the
        // text "null".
        info = new String[] { name, s1 + implVersion, s2 + specVersion };
      }
    }
  } catch (ClassNotFoundException e) {
  } catch (NoClassDefFoundError e) {
  } catch (Exception e) {
  }
  // The close comes after the catch blocks, so the JAR is released whether or not reading the
  // manifest succeeded.
  try { if (jar != null) jar.close(); } catch (IOException e) {}
  return info;
}

}
