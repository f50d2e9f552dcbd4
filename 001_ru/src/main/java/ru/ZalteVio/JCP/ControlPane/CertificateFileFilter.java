/*
 * File-chooser filter that shows directories, and files whose extension, compared without regard
 * to case, is cer or crt, plus p7b when built for chains. The constructor picks the extension list
 * and the localized description together, and accept uses getExtension to get the lowercase text
 * after the last dot.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.filechooser.FileFilter;

import ru.ZalteVio.JCP.pref.BundleLoader;

class CertificateFileFilter extends FileFilter {

  private String[] extensions;
  private String description;
	private static final ResourceBundle resources = BundleLoader.loadBundle("ru.ZalteVio.JCP.pref.resources.panelres");

  /**
   * is_chain adds p7b to the accepted extensions and switches to the chain description.
   */
  CertificateFileFilter(boolean is_chain) {

    if (is_chain) {
			extensions = new String[]{"cer", "crt", "p7b"};
			description = resources.getString("certificates.chain.files");
		} else {
			extensions = new String[]{"cer", "crt"};
			description = resources.getString("certificates.files");
		}
  }

  /**
   * Whether the given file is accepted by this filter.
   */

  public boolean accept(File f) {

    boolean result = true;
    int j = 0;

    // Directories always pass, so the user can still browse into them.
    if (!f.isDirectory()) {
      if (getExtension(f) != null) {
        for (int i = 0; i < extensions.length; i++) {
          if (extensions[i].equalsIgnoreCase(getExtension(f))) {
            j++;
          }
        }
        // No match among the extensions rejects the file; a file without an extension is rejected
        // in the else branch.
        if (j == 0) {
          result = false;
        }
      }
      else {
        result = false;
      }
    }
    return result;
  }

	/**
	 * Returns the lowercase text after the last dot, or null when the name has no dot, starts with
	 * its only dot or ends with a dot: "A.CER" gives "cer", while ".cer" and "a." give null.
	 */
	protected static String getExtension(File f) {

		String result = null;
		String s = f.getName();
		if ("".equalsIgnoreCase(s.trim())) {
			result = s.trim();
		} else {
			int i = s.lastIndexOf(".");
			if ((i > 0) && (i < (s.length() - 1))) {
				result = s.substring(i + 1).toLowerCase();
			}
		}
		return result;
	}

	public String getDescription() {
		return description;
	}
}
