package ru.ZalteVio.JCP.ControlPane;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

/**
 * Lets PageKeys fill a node on demand just before Swing expands it.
 */
class PageKeys$MyWillExpandListener
    implements TreeWillExpandListener
{

    public void treeWillCollapse(TreeExpansionEvent event)
        throws ExpandVetoException
    {
    }

    public void treeWillExpand(TreeExpansionEvent event)
        throws ExpandVetoException
    {
        // The result is ignored and no veto is ever thrown, so expansion always continues.
        pageKeys.canExpand(tree);
    }

    private JTree tree;
    final PageKeys pageKeys;

    PageKeys$MyWillExpandListener(PageKeys keys, JTree tree)
    {
        super();
        pageKeys = keys;
        this.tree = tree;
    }
}
