/*
 * Border layout appearance whose style merges GXT's BorderLayout.css with BlueBorderLayout.css,
 * the latter overriding. The no-argument constructor generates this bundle; the one-argument
 * constructor accepts any AbiBorderLayoutResources, which is how the content variant stacks a
 * further stylesheet on the same layout code.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.container;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.theme.base.client.container.BorderLayoutBaseAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * Default border layout appearance.
 */
public class AbiBorderLayoutDefaultAppearance extends BorderLayoutBaseAppearance implements
    AbiBorderLayoutAppearance {

  public interface AbiBorderLayoutResources extends BorderLayoutResources, AbiCommonResources {

    @Override
    @Source({
        "com/sencha/gxt/theme/base/client/container/BorderLayout.css",
        "BlueBorderLayout.css"
    })
    AbiBorderLayoutAppearance.AbiBorderLayoutStyle css();

  }

  public AbiBorderLayoutDefaultAppearance() {
	    this(GWT.<AbiBorderLayoutResources> create(AbiBorderLayoutResources.class));
  }
  public AbiBorderLayoutDefaultAppearance(AbiBorderLayoutResources resources) {
    super(resources);
  }

}
