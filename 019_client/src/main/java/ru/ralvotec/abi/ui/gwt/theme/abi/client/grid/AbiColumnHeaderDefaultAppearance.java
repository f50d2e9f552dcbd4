/*
 * Provides the column header look for AbiColumnHeader: sort arrows, a filter icon that can be
 * shown as active, a marker div, and group expand/collapse icons. Every helper works by adding or
 * removing class names taken from styles(), which casts the base style to the project style
 * declared by the bundle. Icons are blank images whose look comes from those classes.
 * setFilterActive and setMarked first locate their target inside a header element with a class
 * selector.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.grid;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.theme.base.client.grid.ColumnHeaderDefaultAppearance;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnHeader;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * Заголовок колонки: иконки для сортировки и фильтра, маркер, иконки группировки.
 */
//------------------------------------------------------------------------------
public class AbiColumnHeaderDefaultAppearance extends ColumnHeaderDefaultAppearance implements AbiColumnHeader.AbiColumnHeaderAppearance
{

/** Resources for use with this appearance. */
public interface AbiColumnHeaderResources extends ColumnHeaderResources, AbiCommonResources, ClientBundle
 {
  ImageResource expandIconDisabled();
  ImageResource filter();
  ImageResource filterActive();
  ImageResource sortAsc();
  ImageResource sortClear();
  ImageResource sortDesc();
  ImageResource columnHeaderBtn();
  ImageResource groupCollapseIcon();
  ImageResource groupExpandIcon();
  @Source("headerIcon.png") ImageResource headerIcon();
  /**
   * Combines the stock ColumnHeader.css with AbiColumnHeader.css; this return type is what the
   * cast in styles() depends on.
   */
  @Override
  @Source({"com/sencha/gxt/theme/base/client/grid/ColumnHeader.css", "AbiColumnHeader.css"})
  AbiColumnHeader.AbiColumnHeaderAppearance.AbiColumnHeaderStyle style();
 }

//------------------------------------------------------------------------------
public AbiColumnHeaderDefaultAppearance()
 {
   this(GWT.<AbiColumnHeaderResources> create(AbiColumnHeaderResources.class));
 }

/**
 * Creates the default appearance with the provided resources.
 * 
 * @param resources the resources
 */
public AbiColumnHeaderDefaultAppearance(AbiColumnHeaderResources resources)
 {
   super(resources);
 }

public void applySortStyle(XElement element, boolean isSortDesk)
 {
   // Both sort classes are cleared first so the header never carries ascending and descending at
   // once. For example, true removes sortAsc and sortDesc, then adds sortDesc.
   clearSortStyles(element);

   element.addClassName(isSortDesk ? styles().sortDesc() : styles().sortAsc());
 }

public void clearSortStyles(XElement element)
 {
   element.removeClassName(styles().sortAsc(), styles().sortDesc());
 }

public XElement findFilterElement(XElement target)
 {
   // Returns the first descendant carrying the filter class, or null when the header holds no
   // filter icon.
   return target.selectNode("." + styles().filter());
 }

public XElement findMarkerElement(XElement target)
 {
   return target.selectNode("." + styles().marker());
 }

public ImageElement getFilterIcon()
 {
   return createImageElement(styles().filter());
 }

public ImageElement getGroupCollapseIcon()
 {
   return createImageElement(styles().collapseIcon());
 }

public ImageElement getGroupExpandIcon(boolean canExpand)
 {
   ImageElement imgElement = createImageElement(styles().expandIcon());

   // A header that cannot expand gets the disabled class immediately, and the same icon can later
   // be toggled through setEnabledExpand.
   setEnabledExpand(imgElement, canExpand);

   return imgElement;
 }

public Element getMarker()
 {
   Element element = Document.get().createDivElement();
   element.addClassName(styles().marker());

   return element;
 }

public void setEnabledExpand(Element element, boolean enabled)
 {
   if (enabled)
    {
      element.removeClassName(styles().expandIconDisabled());
    }
   else
    {
      element.addClassName(styles().expandIconDisabled());
    }
 }

public void setFilterActive(XElement element, boolean active)
 {
   XElement filter = findFilterElement(element);

   // A header without a filter icon is left untouched instead of failing.
   if (filter != null)
    {
      if (active)
       {
         filter.addClassName(styles().filterActive());
       }
      else
       {
         filter.removeClassName(styles().filterActive());
       }
    }
 }

public void setMarked(XElement element, boolean marked)
 {
   XElement marker = findMarkerElement(element);

   if (marker != null)
    {
      if (marked)
       {
         marker.addClassName(styles().marked());
       }
      else
       {
         marker.removeClassName(styles().marked());
       }
    }
 }

public void setSortable(XElement element, boolean isSortable)
 {
   if (isSortable)
    {
      element.addClassName(styles().sortable());
    }
   else
    {
      element.removeClassName(styles().sortable());
    }
 }

@Override
public AbiColumnHeaderStyle styles()
 {
   // The cast depends on the base returning the style of the bundle passed in, which both
   // constructors declare as AbiColumnHeaderStyle.
   return (AbiColumnHeaderStyle) super.styles();
 }

//------------------------------------------------------------------------------
private ImageElement createImageElement(String style)
 {
   ImageElement imgElement = Document.get().createImageElement();
   // The blank image URL gives the img a valid source; the visible icon comes from the class added
   // next.
   imgElement.setSrc(GXT.getBlankImageUrl());
   imgElement.addClassName(style);

   return imgElement;
 }

//------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
