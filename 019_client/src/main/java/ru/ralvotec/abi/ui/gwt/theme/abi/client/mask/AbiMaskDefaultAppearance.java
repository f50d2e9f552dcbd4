/*
 * Draws and removes a loading mask over a GXT element. mask() appends a mask div to the parent
 * and, when a message is given, a centred box holding an icon and the escaped text. unmask() finds
 * those two as direct children by their CSS classes and removes them. mask(), unmask(), masked()
 * and positioned() all take their class names from one style resource, which is injected in the
 * constructor, so the classes mask() writes are the ones unmask() looks for.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.mask;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.resources.StyleInjectorHelper;
import com.sencha.gxt.core.client.util.IconHelper;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiMaskDefaultAppearance implements Mask.AbiMaskAppearance {

  /**
   * Combines the GXT mask resources with the shared theme resources, and swaps in this theme's
   * stylesheet and loading image.
   */
  public interface AbiMaskResources extends com.sencha.gxt.core.client.dom.Mask.MaskDefaultAppearance.MaskResources, AbiCommonResources {
    @Override
    @Source("AbiMask.css")
    AbiMaskStyle css();

    @Source("ajax-loader-bert-B4C1D6.gif")
    ImageResource loading();
  }

  public interface AbiMessageTemplates extends XTemplates {
    /**
     * The icon div is a placeholder that mask() replaces with the loading image, and mask()
     * escapes the message before passing it in.
     */
    @XTemplate("<div class=\"{style.box}\"><div class='{style.icon}'></div><div class='{style.text}'>{message}</div></div>")
    SafeHtml template(AbiMaskStyle style, String message);
  }

  private final AbiMaskResources resources;
  private final AbiMaskStyle style;
  private final AbiMessageTemplates messageTemplates;

  /**
   * Builds the resources and the template through deferred binding.
   */
  public AbiMaskDefaultAppearance() {
    this(GWT.<AbiMaskResources> create (AbiMaskResources.class), GWT.<AbiMessageTemplates> create(AbiMessageTemplates.class));
  }

  public AbiMaskDefaultAppearance(final AbiMaskResources resources, final AbiMessageTemplates messageTemplates) {
    this.resources = resources;
    this.messageTemplates = messageTemplates;
    style = this.resources.css();
    // Done here so that every class name used by mask and unmask is styled before any element is
    // masked.
    StyleInjectorHelper.ensureInjected(style, true);
  }

  @Override
  public void mask (final XElement parent, final String message) {
    final XElement mask = XElement.createElement("div");
    mask.setClassName(style.mask());
    parent.appendChild(mask);
    // The message box reads this z-index later and stacks itself one above it.
    mask.updateZIndex(0);


    XElement box = null;
    // A null message gives a bare mask with no box, but an empty string still builds a box.
    if (message != null) {
      // Escaping keeps any markup in the message from being parsed as HTML.
      box = (XElement) XDOM.create (messageTemplates.template (style, SafeHtmlUtils.htmlEscape (message))).cast ();
      final XElement iconWrap = box.selectNode ("." + style.icon ());
      // With no loading image the placeholder stays in the box but hidden. Otherwise it is
      // replaced by the image element, which takes over the icon class so the styling still
      // matches.
      iconWrap.setVisible(resources.loading() != null);
      if (resources.loading() != null) {
        final Element icon = IconHelper.getElement(resources.loading());
        icon.setClassName(style.icon());
        box.replaceChild(icon, iconWrap);
      }
      parent.appendChild(box);
    }

    // On IE other than IE7, a parent with auto height gets a mask sized explicitly to the parent's
    // offset width and height.
    if (GXT.isIE() && !GXT.isIE7 ()
        && "auto".equals(parent.getStyle().getHeight())) {// $NON-NLS-1$
      mask.setSize(parent.getOffsetWidth(), parent.getOffsetHeight());
    }
    if (box != null) {
      // Runs after both elements are attached and the mask's z-index is set. For example, a mask
      // at 9000 puts the box at 9001.
      box.setZIndex (mask.getZIndex () + 1);
      box.center (parent);
    }
  }

  @Override
  public String masked () {
    return style.masked ();
  }

  @Override
  public String positioned () {
    return style.positioned ();
  }

  @Override
  public void unmask (final XElement parent) {
    // The child selector matches only direct children, so masks on nested elements stay. If the
    // parent is not masked, both lookups find nothing and the method does nothing.
    final XElement mask = parent.selectNode ("> ." + style.mask ());
    if (mask != null) {
      mask.removeFromParent ();
    }
    final XElement box = parent.selectNode ("> ." + style.box ());
    if (box != null) {
      box.removeFromParent ();
    }
  }

  @Override
  public AbiMaskStyle styles() {
    return style;
  }

}
