/*
 * Sets the navigation tree's look. Its resource bundle layers NavigationTree.css over the base GXT
 * tree CSS and supplies its own joint and folder images. Separators are built with
 * TreeSeparatorToolItemAppearance, and margins and padding are fixed.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Padding;
import com.sencha.gxt.theme.base.client.tree.TreeBaseAppearance;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;

import ru.ralvotec.abi.common.gwt.client.widgets.tree.AbiTreeAppearance;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class NavigationTreeAppearance extends TreeBaseAppearance implements AbiTreeAppearance, SimpleNavigationTree.SimpleNavigationTreeApperance {

  protected NavigationTreeResources resources;
  protected NavigationTreeStyle style;

  public interface NavigationTreeResources extends TreeResources, ClientBundle, AbiCommonResources {
    @Override
    @Source({ "com/sencha/gxt/theme/base/client/tree/Tree.css", "NavigationTree.css" })
    NavigationTreeStyle style();

    @Source("treeCollapsed.png")
    ImageResource jointCollapsedIcon();

    @Source("treeExpanded.png")
    ImageResource jointExpandedIcon();

    @Source("folder.png")
    ImageResource folderClosed();

    /**
     * Both folder methods use folder.png, so a folder looks the same open or closed.
     */
    @Source("folder.png")
    ImageResource folderOpened();

  }

  interface NavigationTreeStyle extends TreeBaseStyle {
  }

  public NavigationTreeAppearance() {
    // Builds the resource bundle through GWT deferred binding.
    this(GWT.<NavigationTreeResources> create(NavigationTreeResources.class));
  }

  public NavigationTreeAppearance(NavigationTreeResources resources) {
    super(resources);
    this.resources = resources;
    this.style = this.resources.style();
  }

  @Override
  public SeparatorToolItem createSeparator() {
    return new SeparatorToolItem(new TreeSeparatorToolItemAppearance());
  }

  @Override
  public Margins getMargins() {
    // 7 pixels on every side.
    return new Margins(7);
  }

  @Override
  public Padding getPadding() {
    // Padding takes top, right, bottom, left, so this is 6 pixels on the left only.
    return new Padding(0, 0, 0, 6);
  }

}
