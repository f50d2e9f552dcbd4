package ru.ZalteVio.JCP.ControlPane;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for repository files with a ".cpv" extension; directories are always shown
 * so the user can navigate.
 */
class PageVerify$FileFilterForCPV extends FileFilter
{
  public final static String CPV_EXTENSION = "cpv";
  private final static char EXTENSION_SEPARATOR = '.';

  public boolean accept(File filet)
  {
    boolean accept = true;

    if (!filet.isDirectory()) {
      String extension = getFileExtension(filet);

      // A file with no extension, or a name that is only blanks, is hidden.
      if (extension == null) {
        accept = false;
      } else if (extension.equalsIgnoreCase("")) {
        accept = false;
      } else {
        accept = extension.equalsIgnoreCase(CPV_EXTENSION);
      }
    }
    return accept;
  }

  public String getDescription() {
    return PageVerify.panelBundle.getString("FilterCPVerifyName");
  }

  /**
   * Returns the lower-cased text after the last dot, "" for a blank name, and null when there is
   * no dot, when the dot comes first or when it comes last (".cpv", "a.").
   */
  public static String getFileExtension(File file)
  {
    String ext = null;
    String s = file.getName();

    if (s.trim().equalsIgnoreCase("")) return s.trim();

    int i = s.lastIndexOf('.');

    if ((i > 0) && (i < s.length() - 1)) {
      ext = s.substring(i + 1).toLowerCase();
    }
    return ext;
  }

  /**
   * Always returns an absolute path; ".cpv" is added only to a file that has no extension and is
   * not an existing directory.
   */
  public static File withCpvExtension(File file)
  {
    File currentFile;
    if (getFileExtension(file) == null) {
      if (file.isDirectory())
        currentFile = new File(file.getAbsolutePath());
      else
        currentFile = new File(file.getAbsolutePath() + '.' + CPV_EXTENSION);
    }
    else currentFile = new File(file.getAbsolutePath());
    return currentFile;
  }
}
