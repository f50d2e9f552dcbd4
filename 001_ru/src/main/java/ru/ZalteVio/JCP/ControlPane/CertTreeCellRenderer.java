/*
 * Tree cell renderer that keeps the default look for each node but, when the node's user object is
 * a CertTreeItem, replaces the icon with that item's own icon.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class CertTreeCellRenderer extends DefaultTreeCellRenderer {

  public Component getTreeCellRendererComponent(

    JTree tree,
    Object value,
    boolean sel,
    boolean expanded,
    boolean leaf,
    int row,
    boolean hasFocus) {

    super.getTreeCellRendererComponent(
      tree,
      value,
      sel,
      expanded,
      leaf,
      row,
      hasFocus);

    // Each value must be a DefaultMutableTreeNode, or this cast throws ClassCastException; nodes
    // holding any other user object keep the default icon.
    if (!(((DefaultMutableTreeNode) value).getUserObject() instanceof CertTreeItem))
      return this;
    setIcon(((CertTreeItem) ((DefaultMutableTreeNode) value).getUserObject()).getIcon());
    return this;
  }
}
