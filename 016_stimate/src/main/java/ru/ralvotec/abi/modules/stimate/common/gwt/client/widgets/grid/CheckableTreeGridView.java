/*
 * View for CheckableTreeGrid that finds, caches and redraws each row's check box element. It
 * renders the tree cell with a check box and the state stored on the grid's nodes. init ties the
 * view to the grid, and the other methods reach nodes and the appearance through that link.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.tree.TreeView;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGridView;

public class CheckableTreeGridView<M> extends AbiGridView<M>  {

    public CheckableTreeGridView(GridView.GridAppearance appearance) {
        super(appearance);
    }

    /**
     * Looks the element up through the tree appearance on first use and caches it on the node;
     * while the row has no element container the result is null and the lookup is tried again on
     * the next call.
     */
    public Element getCheckElement(Tree.TreeNode<M> node) {
        if (node.getCheckElement() == null) {
            node.setCheckElement(getElementContainer(node) != null ? tree.getTreeAppearance()
                    .getCheckElement(getElementContainer(node)) : null);
        }
        return node.getCheckElement();
    }

    public void onCheckChange(Tree.TreeNode<M> node, boolean checkable, Tree.CheckState state) {
        Element checkEl = getCheckElement(node);
        // The appearance returns the element to keep, which replaces the cached one.
        if(checkEl != null)
            node.setCheckElement(tree.getTreeAppearance().onCheckChange(getElement(node),
                (XElement) checkEl.cast(), checkable, state));
    }

    @Override
    protected void init(Grid<M> grid) {
        // Set before super.init so tree already points at this grid for any code run during that
        // call.
        this.tree = (CheckableTreeGrid<M>) grid;
        super.init(grid);
    }

    protected CheckableTreeGrid<M> getTree() {
        return  (CheckableTreeGrid<M>) tree;
    }

    public SafeHtml getTemplate(M m, String id, SafeHtml text, ImageResource iconStyle, boolean checkable, Tree.Joint joint, int level) {
        SafeHtmlBuilder sb = new SafeHtmlBuilder();

        // Shows a box on every row whenever the grid is checkable, not only on rows isCheckable
        // accepts; the state comes from the node, and the depth passed is level - 1, so level 1 is
        // drawn at depth 0.
        tree.getTreeAppearance().renderNode(sb, id, text, tree.getStyle(), iconStyle, getTree().isCheckable(),
                getTree().isCheckable() ? findNode(m).getChecked() : Tree.CheckState.UNCHECKED, joint, level - 1, TreeView.TreeViewRenderMode.ALL);

        return sb.toSafeHtml();
    }

    @Override
    protected CheckableTreeGrid.CheckableTreeGridNode<M> findNode(M m) {
        return getTree().findNode(m);
    }
}
