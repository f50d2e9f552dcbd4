/*
 * Styles GXT tooltips with its own stylesheet, its own nested-div frame and three extra icons. The
 * constructor passes the bundle to the parent, creates the tip template, and then replaces the
 * inherited frame with one built from this class's frame resources. render wraps the template
 * output in that frame. autoWidth widens the parent's measured width by the tip element's side
 * padding. The icon getters turn bundle images into HTML strings, floated left with a small right
 * margin, for use in front of tip text.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.tips;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.theme.base.client.frame.Frame;
import com.sencha.gxt.theme.base.client.frame.NestedDivFrame;
import com.sencha.gxt.theme.base.client.tips.TipDefaultAppearance;

import ru.ralvotec.abi.common.gwt.client.widgets.tips.AbiTipAppearance;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiTipDefaultAppearance extends TipDefaultAppearance implements AbiTipAppearance{


  /**
   * Created in the constructor and used only by render.
   */
  private TipDefaultTemplate template;
  public AbiTipDefaultAppearance() {
    this(GWT.<AbiTipResources>create(AbiTipResources.class));
  }
  public AbiTipDefaultAppearance(AbiTipResources resources) {
    super(resources);
    this.template = GWT.create(TipDefaultTemplate.class);
    // Must stay after super(), because it overwrites the frame the parent set up; moving it
    // earlier would leave the parent's frame in place.
    frame = new NestedDivFrame((NestedDivFrame.NestedDivFrameResources) GWT.create(AbiTipDivFrameResources.class));
  }

  public interface AbiTipResources extends TipDefaultAppearance.TipResources, AbiCommonResources{
    /**
     * The base tip CSS loads first and AbiTipDefault.css overrides it; the return type is narrowed
     * to AbiTipStyle, which render's cast depends on.
     */
    @ClientBundle.Source({"com/sencha/gxt/theme/base/client/tips/TipDefault.css","AbiTipDefault.css"})
    @Override
    AbiTipAppearance.AbiTipStyle style();
    @ClientBundle.Source("ajax-loader-facebook-B4C1D6.gif")
    ImageResource loadingIcon();
    @ClientBundle.Source("info.png")
    ImageResource infoIcon();
    @ClientBundle.Source("loadingIconCircle.gif")
    ImageResource loadingIconCircle();
  }
  /**
   * Empty subtype that serves as the return type of the frame bundle's style method.
   */
  public interface AbiTipNestedDivFrameStyle extends TipDefaultAppearance.TipNestedDivFrameStyle{}
    public interface AbiTipDivFrameResources extends TipDefaultAppearance.TipDivFrameResources{
    @ClientBundle.Source({"com/sencha/gxt/theme/base/client/frame/NestedDivFrame.css","com/sencha/gxt/theme/base/client/tips/TipDivFrame.css",
            "AbiTipDivFrame.css"})
    @Override
    AbiTipNestedDivFrameStyle style();
    };
  /**
   * Adds left plus right padding of the tip element to the parent result; for example, a width of
   * 200 with 6px padding on each side returns 212. A node with the tip class must exist under
   * parent.
   */
  @Override
  public int autoWidth(XElement parent, int minWidth, int maxWidth) {
    XElement tip = getTipElement(parent);
    int paddingFix = tip.getPadding(Style.Side.LEFT) + tip.getPadding(Style.Side.RIGHT);
    return super.autoWidth(parent, minWidth, maxWidth) + paddingFix;
  }

    private XElement getTipElement(XElement parent) {
        // The class name comes from the style at runtime, so the selector matches the generated
        // class name rather than a fixed string.
        return parent.selectNode("." + style.tip());
    }

    public void render(SafeHtmlBuilder sb) {
        // EMPTY_FRAME passes no extra frame options. The cast expects the inherited style to be
        // the AbiTipStyle declared by AbiTipResources.
        frame.render(sb, Frame.EMPTY_FRAME, template.render((AbiTipAppearance.AbiTipStyle)this.style));
    }

    public String getLoadingIconHtml() {
        return getIconHtml(getResources().loadingIcon());
    }

    public String getInfoIconHtml() {
        return getIconHtml(getResources().infoIcon());
    }
    /**
     * The narrowing cast exposes the icon methods; it holds because both constructors hand an
     * AbiTipResources to super.
     */
    private AbiTipResources getResources(){
        return (AbiTipResources)resources;
    }
    /**
     * The 3px right margin and left float keep the icon beside the text that follows; the
     * element's outer HTML is returned as a string.
     */
    private static String getIconHtml(ImageResource ir){
        AbstractImagePrototype.ImagePrototypeElement img = AbstractImagePrototype.create(ir).createElement();
        img.getStyle().setMarginRight(3, com.google.gwt.dom.client.Style.Unit.PX);
        img.getStyle().setFloat(com.google.gwt.dom.client.Style.Float.LEFT);
        return img.getString();
    }
}
