/*
 * Menu appearance that gives the GXT menu base class this theme's images, its stylesheet and the
 * menu template.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.menu.MenuBaseAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiMenuAppearance extends MenuBaseAppearance {

  public interface BlueMenuStyle extends MenuStyle {
  }

  public interface AbiMenuResources extends MenuResources, ClientBundle, AbiCommonResources {

    /**
     * Repeats vertically so the image can tile from top to bottom behind a menu of any height.
     */
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Vertical)
    ImageResource menu ();

    ImageResource miniTop ();

    ImageResource miniBottom ();

    /**
     * The base Menu.css is followed by AbiBlueMenu.css, so the theme rules override the base ones
     * at equal specificity.
     */
    @Override
    @Source({"com/sencha/gxt/theme/base/client/menu/Menu.css", "AbiBlueMenu.css"})
    BlueMenuStyle style ();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Vertical)
    ImageResource itemOver ();
  }

  /**
   * Takes both the resources and the menu template from deferred binding.
   */
  public AbiMenuAppearance() {
    this(GWT.<AbiMenuResources> create(AbiMenuResources.class), GWT.<BaseMenuTemplate>create(BaseMenuTemplate.class));
  }

  public AbiMenuAppearance(final AbiMenuResources resources, final BaseMenuTemplate template) {
    super(resources, template);
  }
}
