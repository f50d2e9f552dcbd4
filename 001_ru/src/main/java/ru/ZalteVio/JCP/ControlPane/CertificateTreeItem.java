/*
 * Holds the data behind one node of a certificate view tree. A node is either a labelled entry
 * with a description or an extension entry named by its extension, whose icon marks it as critical
 * or non-critical. toString supplies the text a JTree shows, picking the extension name or the
 * label.
 */
package ru.ZalteVio.JCP.ControlPane;

import javax.swing.ImageIcon;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;

class CertificateTreeItem {

  private String label = null;
  private String description = null;
  private ImageIcon icon = null;
  private String extensionName = null;
  private boolean extension;
  final CertificateViewDialog owner;

  /**
   * Plain entries get no icon.
   */
  CertificateTreeItem(CertificateViewDialog owner, String label, String description) {
    this.owner = owner;
    this.label = label;
    this.description = description;
    this.extension = false;
  }

  /**
   * Extension entries leave label and description null, so getDescription returns null for them.
   */
  CertificateTreeItem(CertificateViewDialog owner,String extensionName, boolean critical) {
    this.owner = owner;
    this.extensionName = extensionName;
    icon = (critical ? IconsChooser.CRITICALEXTENSION_ICON : IconsChooser.NONCRITICALEXTENSION_ICON);
    extension = true;
  }

  public String toString() {
    return (isExtension() ? getExtensionName() : label);
  }

  public String getDescription() {
    return description;
  }

  public boolean isExtension() {
    return extension;
  }

  public String getExtensionName() {
    return extensionName;
  }

  public ImageIcon getIcon() {
    return icon;
  }

}
