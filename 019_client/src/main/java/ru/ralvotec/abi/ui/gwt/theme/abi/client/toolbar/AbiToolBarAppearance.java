/*
 * Toolbar appearance that builds its style from the base GXT toolbar CSS plus its own sheet and
 * injects that style into the page once, in the constructor; toolBarClassName then returns the
 * toolbar class name from that style.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.toolbar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.core.client.resources.StyleInjectorHelper;
import com.sencha.gxt.theme.base.client.toolbar.ToolBarBaseAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiToolBarAppearance extends ToolBarBaseAppearance {

  public interface BlueToolBarStyle extends ToolBarBaseStyle, CssResource {
  }

  public interface BlueToolBarResources extends ClientBundle,AbiCommonResources {

    /**
     * Later files override earlier ones, so BlueToolBar.css rules win over the base sheet.
     */
    @ClientBundle.Source({
      "com/sencha/gxt/theme/base/client/toolbar/ToolBarBase.css",
      "BlueToolBar.css"})
    BlueToolBarStyle style();
    
    /**
     * Tiles horizontally so the background spans toolbars of any width.
     */
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    ImageResource background();
  }

  private final BlueToolBarStyle style;
  private final BlueToolBarResources resources;

  public AbiToolBarAppearance() {
    this(GWT.<BlueToolBarResources>create(BlueToolBarResources.class));
  }

  public AbiToolBarAppearance(BlueToolBarResources resources) {
    this.resources = resources;
    this.style = this.resources.style();
    // Injecting here puts the CSS in the page before any markup uses the class name that
    // toolBarClassName returns.
    StyleInjectorHelper.ensureInjected(this.style, true);
  }

  public String toolBarClassName() {
    return style.toolBar();
  }
}
