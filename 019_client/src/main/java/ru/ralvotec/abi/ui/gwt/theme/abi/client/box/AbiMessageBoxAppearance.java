/*
 * Message box appearance that reuses the Abi window appearance, handing its constructor a bundle
 * whose style merges GXT's ContentPanel.css with AbiWindow.css in that order, so the window rules
 * override the panel ones.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.box;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.window.AbiWindowAppearance;

/**
 * Abi specific appearance for a message box.
 */
public class AbiMessageBoxAppearance extends AbiWindowAppearance {

  public interface BlueMessageBoxResources extends AbiWindowResources,
      ClientBundle {

    @Override
    @Source({
          "com/sencha/gxt/theme/base/client/panel/ContentPanel.css",
          "ru/ralvotec/abi/ui/gwt/theme/abi/client/window/AbiWindow.css"
    })
    BlueWindowStyle style();

  }

  public AbiMessageBoxAppearance() {
    super(GWT.<BlueMessageBoxResources> create(BlueMessageBoxResources.class));
  }

}
