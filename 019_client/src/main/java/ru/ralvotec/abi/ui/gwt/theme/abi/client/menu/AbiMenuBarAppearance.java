/*
 * Menu bar appearance that passes this theme's bar stylesheet and background image to the GXT base
 * appearance.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.menu.MenuBarBaseAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiMenuBarAppearance extends MenuBarBaseAppearance {

  public interface AbiMenuBarStyle extends MenuBarStyle {
  }

  public interface AbiMenuBarResources extends MenuBarResources, ClientBundle, AbiCommonResources {

    /**
     * The base MenuBar.css is merged with AbiMenuBar.css, and the later rules take precedence.
     */
    @Source({"com/sencha/gxt/theme/base/client/menu/MenuBar.css", "AbiMenuBar.css"})
    AbiMenuBarStyle css();

    /**
     * Horizontal repetition lets the background tile across a bar of any width.
     */
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    ImageResource background();
  }

  public AbiMenuBarAppearance() {
    this(GWT.<AbiMenuBarResources> create(AbiMenuBarResources.class));
  }

  public AbiMenuBarAppearance(final AbiMenuBarResources resources) {
    super(resources);
  }
}
