/*
 * Renders the collapsed strip of a border-layout region as themed markup built from the bundle's
 * style class names. render writes an outer div with the panel, region and border classes, holding
 * an icon div and then a text div. textElement then finds that text div by its position, so the
 * two methods must agree on child order.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.widget;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.resources.ThemeStyles;
import com.sencha.gxt.theme.base.client.widget.CollapsePanelDefaultAppearance;

import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiCollapsePanel;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * {@link AbiCollapsePanel} default appearance.
 */
public class AbiCollapsePanelDefaultAppearance extends CollapsePanelDefaultAppearance implements AbiCollapsePanel.AbiCollapsePanelAppearance {

  public interface AbiCollapsePanelResources extends CollapsePanelResources, AbiCommonResources {
    @Override
    @ClientBundle.Source({"com/sencha/gxt/theme/base/client/widget/CollapsePanel.css", "AbiCollapsePanel.css"})
    public AbiCollapsePanelStyle style();
  }

  protected AbiCollapsePanel.AbiCollapsePanelAppearance.AbiCollapsePanelStyle style;

  /**
   * The no-argument constructor delegates here, and the style is kept in its own field because
   * render needs the Abi style methods such as west, iconWrap and textColor.
   */
  public AbiCollapsePanelDefaultAppearance(AbiCollapsePanelResources resources) {
    super(resources);
    this.style = resources.style();
  }

  public AbiCollapsePanelDefaultAppearance() {
    this((AbiCollapsePanelResources) GWT.create(AbiCollapsePanelResources.class));
  }

  @Override
  public void render(SafeHtmlBuilder sb, Style.LayoutRegion region) {
    String cls = style.panel();

    String rotate = "";

    // West and east get a 270-degree rotation on the text div; north, south and any other region
    // leave rotate empty, and other regions add no region class.
    switch (region) {
    case WEST:
      cls += " " + style.west();

      rotate = "transform:rotate(270deg);";
      break;
    case EAST:
      rotate = "transform:rotate(270deg);";
      cls += " " + style.east();
      break;
    case NORTH:
      cls += " " + style.north();
      break;
    case SOUTH:
      cls += " " + style.south();
      break;

    }

    cls += " " + ThemeStyles.get().style().border();

    sb.appendHtmlConstant("<div class='" + cls + "'>");

    sb.appendHtmlConstant("<div class='" + style.iconWrap() + "'></div>");
    sb.appendHtmlConstant("<div class='" + style.textColor() + "' style='" + rotate+"white-space:nowrap;" + "'></div>");

    sb.appendHtmlConstant("</div>");
  }

  @Override
  public XElement textElement(XElement parent) {
    // Index 1 is the text div that render writes second; index 0 is the icon wrapper, so
    // reordering the divs in render breaks this lookup.
    return parent.getChildNodes().getItem(1).cast();
  }
}
