/*
 * Supplies a GXT tree appearance whose CSS and joint icons come from a GWT client bundle. The
 * no-argument constructor creates the bundle with GWT.create and hands it to the other
 * constructor, which passes it to the base appearance and keeps both the bundle and its style for
 * subclasses.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.tree;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.tree.TreeBaseAppearance;

import ru.ralvotec.abi.common.gwt.client.widgets.tree.AbiTreeAppearance;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiTreeDefaultAppearance extends TreeBaseAppearance implements AbiTreeAppearance {
    protected AbiTreeResources resources;
    protected TreeBaseAppearance.TreeBaseStyle style;

    public AbiTreeDefaultAppearance() {
        this((AbiTreeResources)GWT.create(AbiTreeResources.class));
    }

    public AbiTreeDefaultAppearance(AbiTreeResources resources) {
        super(resources);
        this.resources = resources;
        this.style = this.resources.style();
    }

    public interface AbiTreeResources extends TreeBaseAppearance.TreeResources, ClientBundle, AbiCommonResources {
        /**
         * The base tree CSS and AbiTree.css are merged into one style, with the local file listed
         * last.
         */
        @Source({"com/sencha/gxt/theme/base/client/tree/Tree.css", "AbiTree.css"})
        TreeBaseAppearance.TreeBaseStyle style();

        @Source("treeCollapsed.png")
        ImageResource jointCollapsedIcon();

        @Source("treeExpanded.png")
        ImageResource jointExpandedIcon();
    }
}
