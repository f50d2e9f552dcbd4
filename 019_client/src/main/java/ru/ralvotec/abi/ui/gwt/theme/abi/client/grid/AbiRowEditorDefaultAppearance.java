package ru.ralvotec.abi.ui.gwt.theme.abi.client.grid;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.theme.base.client.grid.RowEditorDefaultAppearance;

/**
 * The default {@link RowEditor} appearance.
 */
//------------------------------------------------------------------------------
public class AbiRowEditorDefaultAppearance extends RowEditorDefaultAppearance
{
/**
 * render must keep the base Template signature so the parent class can call it unchanged.
 */
public interface AbiTemplate extends Template
 {
  @XTemplates.XTemplate(source = "AbiRowEditor.html")
  SafeHtml render(RowEditorStyle style);
 }

/**
 * The resources associated with this appearance.
 */
public interface AbiRowEditorResources extends RowEditorResources
 {
  /**
   * The style definition to use with this appearance.
   * 
   * @return the style
   */
  @Override
  @Source({"com/sencha/gxt/theme/base/client/grid/RowEditor.css", "AbiRowEditor.css"})
  AbiRowEditorStyle css();
 }

/**
 * The style definition associated with this appearance.
 */
public interface AbiRowEditorStyle extends RowEditorStyle
 {
 }

/**
 * Creates a new default row editor appearance instance.
 */
public AbiRowEditorDefaultAppearance()
 {
   super(GWT.<AbiRowEditorResources> create(AbiRowEditorResources.class));
   // Replaces the template set by the super constructor, so the row editor renders from
   // AbiRowEditor.html.
   template = GWT.create(AbiTemplate.class);
 }
}
//------------------------------------------------------------------------------
