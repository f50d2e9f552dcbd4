/*
 * Supplies the grid appearance for AbiGrid, backed by a bundle whose style comes solely from
 * AbiGrid.css and which adds a vertically repeating dirty marker image. Row hover and selection
 * are routed through getRowDataElement. When a row is wrapped for expanded content, the highlight
 * therefore lands on the data row inside the wrapper rather than on the wrapper itself.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.grid;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableSectionElement;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.theme.base.client.grid.GridBaseAppearance;
import com.sencha.gxt.widget.core.client.grid.GridView;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

//------------------------------------------------------------------------------
public class AbiGridDefaultAppearance extends GridBaseAppearance implements AbiGrid.AbiGridAppearance
{
public interface AbiGridResources extends GridResources, AbiCommonResources
 {
  /**
   * Only AbiGrid.css is listed, so no stock grid stylesheet is merged in. The imports let it use
   * the grid state and grid class names.
   */
  @Override
  @Source("AbiGrid.css")
  @CssResource.Import(value = {GridView.GridStateStyles.class, GridView.GridStyles.class})
  AbiGridStyle css();

  @Source("dirty.gif")
  @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Vertical)
  ImageResource dirty();
 }

/**
 * The same bundle passed to super, kept with its specific type so styles() can return AbiGridStyle
 * without a cast.
 */
private AbiGridResources abiGridResources;

//------------------------------------------------------------------------------
public AbiGridDefaultAppearance()
 {
   this(GWT.<AbiGridResources> create(AbiGridResources.class));
 }

//------------------------------------------------------------------------------
public AbiGridDefaultAppearance(AbiGridResources resources)
 {
   super(resources);
   abiGridResources = resources;
 }

//------------------------------------------------------------------------------
protected Element getRowDataElement(Element row)
 {
   // A wrapped row has exactly one child, which itself has exactly one child; any other shape is
   // returned unchanged.
   if (row.getChildCount() == 1 && row.getFirstChild().getChildCount() == 1)
    {
      // might have rowwrap with expanded content
      XElement rowWrap = row.getFirstChild().getFirstChild().cast();
      if (rowWrap.hasClassName(style.rowWrap()))
       {
         // expanded content wrap exists, need to style the row data piece
         TableElement table = rowWrap.getFirstChildElement().cast();
         // Inside the wrapper table, the data row is the first row of the second tbody; for
         // example, a wrapped row resolves to tBodies[1].rows[0].
         TableSectionElement body = table.getTBodies().getItem(1);
         return body.getRows().getItem(0);
       }
    }
   return row;
 }

//------------------------------------------------------------------------------
@Override
public void onRowOver(Element row, boolean over)
 {
   super.onRowOver(getRowDataElement(row), over);
 }
//------------------------------------------------------------------------------
@Override
public void onRowSelect(Element row, boolean select)
 {
   super.onRowSelect(getRowDataElement(row), select);
 }

//------------------------------------------------------------------------------
@Override
public AbiGridStyle styles()
 {
   return abiGridResources.css();
 }
//------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
