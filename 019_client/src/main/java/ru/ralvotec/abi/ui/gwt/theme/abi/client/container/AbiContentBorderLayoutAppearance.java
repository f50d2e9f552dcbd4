/*
 * Border layout variant that keeps the default Abi layout behaviour and only swaps the stylesheet:
 * its resources repeat the parent's two files and add AbiContentBorderLayout.css last, so its
 * rules win, then pass through the parent's resource constructor.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.container;

import com.google.gwt.core.client.GWT;

/**
 * Abi content border layout appearance. 
 */
public class AbiContentBorderLayoutAppearance extends AbiBorderLayoutDefaultAppearance {


  public interface AbiContentBorderLayoutStyle extends AbiBorderLayoutStyle {
  }

  public interface AbiContentBorderLayoutResources extends AbiBorderLayoutResources {
    @Override
    @Source({
          "com/sencha/gxt/theme/base/client/container/BorderLayout.css",
          "BlueBorderLayout.css",
          "AbiContentBorderLayout.css"
    })
    AbiContentBorderLayoutStyle css();
  }

  public AbiContentBorderLayoutAppearance() {
    super(GWT.<AbiContentBorderLayoutResources> create(AbiContentBorderLayoutResources.class));
  }

}
