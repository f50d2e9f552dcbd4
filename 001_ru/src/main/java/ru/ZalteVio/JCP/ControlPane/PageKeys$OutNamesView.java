package ru.ZalteVio.JCP.ControlPane;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree renderer that shows each view's own icon instead of the default folder and leaf icons.
 */
class PageKeys$OutNamesView extends DefaultTreeCellRenderer
{
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
        // Nodes whose user object is not an OutView keep the default icon.
        if(userObject instanceof PageKeys$OutView)
            setIcon(((PageKeys$OutView)userObject).getIcon());
        return this;
    }

    PageKeys$OutNamesView()
    {
    }
}
