/*
 * Draws a state box as a single div whose CSS classes pick an icon for a StateBoxState value,
 * serving as the StateBoxCell appearance. The constructor caches the bundle and its style. render
 * asks getStyle for the value's class and writes a div carrying the base stateBox class, that
 * class, an optional disabled attribute and a fresh id. getInputElement later finds that div as
 * the first child of the cell's parent. Empty, focus and validity changes leave the markup
 * untouched.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.field;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.theme.base.client.field.ValueBaseFieldDefaultAppearance;
import com.sencha.gxt.widget.core.client.grid.GridView;

//------------------------------------------------------------------------------
public class StateBoxDefaultAppearance extends com.sencha.gxt.theme.base.client.field.ValueBaseFieldDefaultAppearance implements ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell.StateBoxAppearance
{
/**
 * Cached from resources.css() once in the constructor; every class name used by render and
 * getStyle comes from here.
 */
protected final StateBoxStyle style;
/**
 * Kept only so unchecked() can hand out the raw image.
 */
private final StateBoxResources resources;

//------------------------------------------------------------------------------
public interface StateBoxResources extends ValueBaseFieldDefaultAppearance.ValueBaseFieldResources, ClientBundle
 {
  /**
   * The stylesheet is the stock ValueBaseField.css followed by StateBox.css. Importing the grid
   * state styles lets StateBox.css use those class names in its selectors.
   */
  @Source({"com/sencha/gxt/theme/base/client/field/ValueBaseField.css", "StateBox.css"})
  @CssResource.Import(value = { GridView.GridStateStyles.class })
  @Override
  ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell.StateBoxAppearance.StateBoxStyle css();

  @Source("bullet.png")
  ImageResource bullet();

  @Source("checked.png")
  ImageResource checked();

  @Source("downArrow.png")
  ImageResource downArrow();

  @Source("horizontal.png")
  ImageResource horizontal();

  @Source("leftArrow.png")
  ImageResource leftArrow();

  @Source("leftArrowBlue.png")
  ImageResource leftArrowBlue();

  @Source("reject.png")
  ImageResource reject();

  @Source("required.png")
  ImageResource required();

  @Source("rightArrow.png")
  ImageResource rightArrow();

  @Source("rightArrowRed.png")
  ImageResource rightArrowRed();

  @Source("unchecked.png")
  ImageResource unchecked();

  @Source("unknown.png")
  ImageResource unknown();

  @Source("upArrow.png")
  ImageResource upArrow();

  @Source("vertical.png")
  ImageResource vertical();
 }

//------------------------------------------------------------------------------
public StateBoxDefaultAppearance()
 {
   this(GWT.<StateBoxResources> create(StateBoxResources.class));
 }

//------------------------------------------------------------------------------
public StateBoxDefaultAppearance(StateBoxResources resources)
 {
   super(resources);
   this.resources = resources;
   this.style = resources.css();
 }

//------------------------------------------------------------------------------
public XElement getInputElement(Element parent)
 {
   // Relies on the parent containing the output of render, whose first child is the state box div.
   return parent.getFirstChild().cast();
 }

//------------------------------------------------------------------------------
public void onEmpty(com.google.gwt.dom.client.Element parent, boolean empty)
 {
 }
//------------------------------------------------------------------------------
public void onFocus(com.google.gwt.dom.client.Element parent, boolean focus)
 {
 }
//------------------------------------------------------------------------------
public void onValid(com.google.gwt.dom.client.Element parent, boolean valid)
 {
 }

//------------------------------------------------------------------------------
public void render(SafeHtmlBuilder sb, ru.ralvotec.abi.common.gwt.client.data.StateBoxState value, ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell.StateBoxCellOptions options)
 {
   // A new unique id is generated on every call, so two boxes rendered for the same value still
   // get distinct ids.
   String stateBoxId = XDOM.getUniqueId();

   String disabledParam = "";
   // Only a disabled cell gets the attribute. A disabled Checked cell thus renders as a div with
   // the stateBox and checked classes, then disabled=true, then the id.
   if (options.isDisabled()) disabledParam = " disabled=true";

   String idParam = " id=" + stateBoxId;

   sb.appendHtmlConstant("<div class=\"" + style.stateBox() + " " + getStyle(value) + "\"" + disabledParam + idParam + "></div>");
 }

//------------------------------------------------------------------------------
public String getStyle(ru.ralvotec.abi.common.gwt.client.data.StateBoxState value)
 {
   // A null state falls back to the unchecked class; without this check the switch would throw on
   // null.
   if (value == null) return style.unchecked();

   // Each listed constant maps to the class of the same name; for example, RightArrowRed gives
   // style.rightArrowRed().
   switch (value)
    {
     case RightArrow:
       return style.rightArrow();
     case RightArrowRed:
       return style.rightArrowRed();
     case LeftArrow:
       return style.leftArrow();
     case LeftArrowBlue:
       return style.leftArrowBlue();
     case UpArrow:
       return style.upArrow();
     case DownArrow:
       return style.downArrow();
     case Bullet:
       return style.bullet();
     case Checked:
       return style.checked();
     case Unknown:
       return style.unknown();
     case Reject:
       return style.reject();
     case Horizontal:
       return style.horizontal();
     case Vertical:
       return style.vertical();
     case Required:
       return style.required();
    }
   // Reached by any constant the switch does not list, which then renders like an unchecked box.
   return style.unchecked();
 }

//------------------------------------------------------------------------------
public StateBoxStyle styles()
 {
   // Returns the cached style, the same object render uses.
   return style;
 }

//------------------------------------------------------------------------------
public ImageResource unchecked()
 {
   return resources.unchecked();
 }

//------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
