/*
 * Keeps GXT's default separator tool item appearance but swaps its CSS for
 * TreeSeparatorToolItem.css and adds a background image. NavigationTreeAppearance.createSeparator
 * creates it for the navigation tree.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.toolbar.SeparatorToolItemDefaultAppearance;

public class TreeSeparatorToolItemAppearance extends SeparatorToolItemDefaultAppearance {

  public interface TreeSeparatorToolItemResources extends SeparatorToolItemResources {

    @Override
    @ClientBundle.Source("TreeSeparatorToolItem.css")
    TreeSeparatorToolItemStyle css();

    ImageResource background();
  }

  public interface TreeSeparatorToolItemStyle extends SeparatorToolItemStyle {
    /**
     * Exposes the CSS class name for the separator rule in TreeSeparatorToolItem.css.
     */
    String separator();
  }

  public TreeSeparatorToolItemAppearance() {
    // Both the resources and the HTML template are created through GWT deferred binding.
    this(GWT.<TreeSeparatorToolItemResources> create(TreeSeparatorToolItemResources.class), GWT.<Template> create(Template.class));
  }

  public TreeSeparatorToolItemAppearance(TreeSeparatorToolItemResources resources, Template template) {
    super(resources, template);
  }

}
