/*
 * Provides the property grid appearance by handing out the styles of a bundle built from
 * propertyGrid.css. The bundle is created with deferred binding unless one is passed in.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.grid;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.PropertyGrid;

//------------------------------------------------------------------------------
public class AbiPropertyGridDefaultAppearance implements PropertyGrid.PropertyGridAppearance
{
/**
 * Inside this class, the nested PropertyGridResources shadows the package's top-level interface of
 * the same name, so this field and the constructors use the nested type.
 */
private PropertyGridResources resources;

//------------------------------------------------------------------------------
public interface PropertyGridResources extends ClientBundle
 {
   @Source("propertyGrid.css")
   PropertyGridStyles styles();
 }
//------------------------------------------------------------------------------
public AbiPropertyGridDefaultAppearance()
 {
   this(GWT.<PropertyGridResources> create(PropertyGridResources.class));
 }
//------------------------------------------------------------------------------
public AbiPropertyGridDefaultAppearance(PropertyGridResources resources)
 {
   this.resources = resources;
 }
//------------------------------------------------------------------------------
public PropertyGridStyles styles()
 {
   return resources.styles();
 }

}
//------------------------------------------------------------------------------
