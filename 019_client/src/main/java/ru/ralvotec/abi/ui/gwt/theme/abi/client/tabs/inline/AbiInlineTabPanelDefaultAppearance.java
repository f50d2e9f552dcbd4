/*
 * Gives an inline tab panel its look by reusing the parent tab panel appearance with its own image
 * and stylesheet bundle. The no-argument constructor gets the bundle and both templates from GWT
 * deferred binding and passes them on. The other constructor passes the same three objects to the
 * parent and then keeps the bundle's style, so getStyle can return it already typed as the inline
 * style. That style joins three stylesheets in order: the base tab sheet, the shared tab panel
 * sheet and the inline sheet, so rules in later files override earlier ones.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.tabs.inline;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.tabs.TabPanelBaseAppearance;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.tabs.AbiTabPanelDefaultAppearance;

public class AbiInlineTabPanelDefaultAppearance extends AbiTabPanelDefaultAppearance implements AbiTabPanel.AbiInlineTabPanelAppearance {

  /**
   * Set once in the constructor from resources.style(), typed as the inline style so callers need
   * no cast.
   */
  AbiTabPanel.AbiInlineTabPanelAppearance.AbiInlineTabPanelStyle abiStyle;

  public AbiInlineTabPanelDefaultAppearance() {
    this(GWT.<AbiInlineTabPanelResources> create(AbiInlineTabPanelResources.class), GWT.<TabPanelBaseAppearance.Template> create(TabPanelBaseAppearance.Template.class), GWT.<TabPanelBaseAppearance.ItemTemplate> create(TabPanelBaseAppearance.ItemTemplate.class));
  }

  public AbiInlineTabPanelDefaultAppearance(AbiInlineTabPanelResources resources, TabPanelBaseAppearance.Template template, TabPanelBaseAppearance.ItemTemplate itemTemplate) {
    super(resources, template, itemTemplate);
    // Read after super() so the parent is built from the same bundle this field comes from.
    abiStyle = resources.style();
  }

  /**
   * Redeclared methods carry their own ImageOptions or sources here, so the generator builds these
   * images and the style from this bundle's settings.
   */
  public interface AbiInlineTabPanelResources extends AbiTabPanelDefaultAppearance.AbiTabPanelResources, AbiCommonResources, ClientBundle {

    /**
     * RepeatStyle.Both lays the image out in the bundle so it can tile along both axes as a
     * background.
     */
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
    @Override
    ImageResource bottomInactiveLeftBackground();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
    @Override
    ImageResource bottomInactiveRightBackground();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
    ImageResource bottomLeftBackground();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
    ImageResource bottomLeftOverBackground();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
    ImageResource bottomRightBackground();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
    ImageResource bottomRightOverBackground();

    @Override
    ImageResource scrollerLeft();

    @Override
    ImageResource scrollerLeftOver();

    @Override
    ImageResource scrollerRight();

    @Override
    ImageResource scrollerRightOver();

    /**
     * Horizontal tiling lets the middle strip stretch with the tab label's width while the left
     * and right pieces stay fixed.
     */
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    ImageResource tabCenter();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    ImageResource tabCenterActive();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    ImageResource tabCenterOver();

    @Override
    ImageResource tabClose();

    /**
     * Left edge pieces have no repeat option, so they are drawn once at their natural size.
     */
    ImageResource tabLeft();

    ImageResource tabLeftActive();

    ImageResource tabLeftOver();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
    ImageResource tabRight();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
    ImageResource tabRightActive();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
    ImageResource tabRightOver();

    /**
     * Strip backgrounds tile horizontally to span the full width of the tab bar.
     */
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    ImageResource tabStripBackground();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    ImageResource tabStripBottomBackground();

    /**
     * Source order matters: the base file comes first and the inline file last, so the inline
     * rules win. The Import of the grid style lets these sheets use selectors that refer to the
     * grid style's class names.
     */
    @ClientBundle.Source({
            "com/sencha/gxt/theme/base/client/tabs/TabPanel.css",
            "../AbiTabPanel.css",
            "AbiInlineTabPanel.css"})
    @Override
    @CssResource.Import(AbiGrid.AbiGridAppearance.AbiGridStyle.class)
    AbiTabPanel.AbiInlineTabPanelAppearance.AbiInlineTabPanelStyle style();

  }

  public AbiTabPanel.AbiInlineTabPanelAppearance.AbiInlineTabPanelStyle getStyle() {
    return abiStyle;
  }

}
