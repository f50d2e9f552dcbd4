package ru.ZalteVio.JCP.ControlPane;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Base for every node in the key tree; binds a view to exactly one tree node and can show a
 * placeholder child until real children are attached.
 */
public class PageKeys$OutView
{

    protected PageKeys$OutView(PageKeys keys, String s, Icon icon, String description)
    {
        pageKeys = keys;
        node = null;
        defaultNode = null;

        loaded = false;
        name = s;
        this.icon = icon;
        this.description = description;


    }

    public void setNode(DefaultMutableTreeNode treeNode)
    {
        // The node must already carry this view as its user object, so the view and node always
        // point at each other.
        if(treeNode.getUserObject().equals(this))
            node = treeNode;
        else
            throw new IllegalArgumentException(PageKeys.WRONG_NODE_MESSAGE);
    }

    public DefaultMutableTreeNode getNode()
    {
        return node;
    }

    public String getName2()
    {
        return name;
    }

    public String toString()
    {
        return getName2();
    }

    public Icon getIcon()
    {
        return icon;
    }

    public final void setIcon(Icon newIcon)
    {
        icon = newIcon;
    }

    public final void setName(String s)
    {
        name = s;
    }

    boolean hasNoDefaultNode()
    {
     return defaultNode == null;
    }

    private void removeDefaultNode(DefaultTreeModel model)
    {
        if(hasNoDefaultNode())
            return;
        if(defaultNode.getParent ()!= null)
            model.removeNodeFromParent(defaultNode);
        // The parent is refreshed even if the placeholder was already detached, so the tree
        // repaints.
        model.nodeStructureChanged(getNode());
        defaultNode = null;
    }

    void attachTo(DefaultMutableTreeNode parent, DefaultTreeModel model)
    {
        setNode(new DefaultMutableTreeNode(this));
        // A placeholder is created only for views with a description, so expanding an unread node
        // shows the description text instead of a leaf.
        if(hasNoDefaultNode() && getDescription() != null)
        {
            defaultNode = new DefaultMutableTreeNode(new PageKeys$DefaultView(pageKeys, getDescription()));
            model.insertNodeInto(defaultNode, getNode(), 0);
        }
        // Appended after existing children, keeping insertion order.
        model.insertNodeInto(getNode(), parent, model.getChildCount(parent));
        ((PageKeys$OutView)parent.getUserObject()).removeDefaultNode(model);
        markLoaded();
    }

    void detach(DefaultMutableTreeNode parent, DefaultTreeModel model)
    {
        model.removeNodeFromParent(getNode());
        model.nodeStructureChanged(parent);
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String s)
    {
        description = s;
    }

    boolean isLoaded()
    {
        return loaded;
    }

    private void markLoaded()
    {
        loaded = true;
    }

    private String name;
    private Icon icon;
    private DefaultMutableTreeNode node;
    private String description;
    final PageKeys pageKeys;

    protected DefaultMutableTreeNode defaultNode;
    private boolean loaded;
}
