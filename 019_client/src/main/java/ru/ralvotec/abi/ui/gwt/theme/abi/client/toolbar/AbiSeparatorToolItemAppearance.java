/*
 * Keeps the default GXT separator tool item behaviour but takes its images from this class's own
 * resource bundle; the no-argument constructor creates that bundle and the template through GWT
 * deferred binding and passes both to the parent.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.toolbar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.toolbar.SeparatorToolItemDefaultAppearance;

public class AbiSeparatorToolItemAppearance extends SeparatorToolItemDefaultAppearance {

  public AbiSeparatorToolItemAppearance() {
    this(GWT.<AbiSeparatorToolItemResources> create(AbiSeparatorToolItemResources.class), GWT.<Template> create(Template.class));
  }

  public AbiSeparatorToolItemAppearance(AbiSeparatorToolItemResources resources, Template template) {
    super(resources, template);
  }

  public interface AbiSeparatorToolItemResources extends SeparatorToolItemResources {
    ImageResource background();
  }

}
