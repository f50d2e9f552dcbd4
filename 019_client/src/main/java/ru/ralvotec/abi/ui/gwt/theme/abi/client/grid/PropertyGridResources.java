/*
 * Declares a bundle for the property grid stylesheet, with a single generated instance held in
 * INSTANCE.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.grid;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

//------------------------------------------------------------------------------
public interface PropertyGridResources extends ClientBundle
 {
  PropertyGridResources INSTANCE = GWT.create(PropertyGridResources.class);
  /**
   * Initialising this field calls ensureInjected when the interface is first initialised, so the
   * stylesheet is on the page by the time INSTANCE is usable.
   */
  boolean[] _injected = {INSTANCE.css().ensureInjected()};

  @Source("propertyGrid.css")
  PropertyGridCss css();

  interface PropertyGridCss extends CssResource
   {
    String nameColumnColor();
    String disabledCell();
   }
 }
//------------------------------------------------------------------------------
