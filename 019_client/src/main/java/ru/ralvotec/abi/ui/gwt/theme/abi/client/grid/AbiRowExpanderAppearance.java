/*
 * Provides the row expander appearance with a bundle whose style comes from RowExpander.css and
 * which adds an expander sprite image. The default constructor builds that bundle; the other
 * constructor accepts any RowExpanderResources.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.grid;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.grid.RowExpanderDefaultAppearance;
import com.sencha.gxt.widget.core.client.grid.GridView;

//------------------------------------------------------------------------------
public class AbiRowExpanderAppearance <M> extends RowExpanderDefaultAppearance<M>
{
/**
 * Shared makes every implementation of this style return the same class names from its accessors.
 */
@CssResource.Shared
public interface AbiRowExpanderStyle extends CssResource, RowExpanderStyle
 {
 }

public interface AbiRowExpanderResources extends RowExpanderResources, ClientBundle
 {
   /**
    * Importing the grid state styles lets RowExpander.css refer to those class names.
    */
   @Override
   @Source("RowExpander.css")
   @CssResource.Import(GridView.GridStateStyles.class)
   AbiRowExpanderStyle style();

   @Source("expander-sprite.gif")
   ImageResource expanderImage();
 }

public AbiRowExpanderAppearance()
 {
   this(GWT.<RowExpanderResources> create(AbiRowExpanderResources.class));
 }

public AbiRowExpanderAppearance(RowExpanderResources resources)
 {
   super(resources);
 }

}
//------------------------------------------------------------------------------
