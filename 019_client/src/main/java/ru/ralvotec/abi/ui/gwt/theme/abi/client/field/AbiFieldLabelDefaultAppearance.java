/*
 * Supplies a field-label appearance that keeps the stock label template. It swaps in a resource
 * bundle whose style merges the stock FieldLabel.css with AbiFieldLabel.css and also carries the
 * shared AbiCommonResources.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.field;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.theme.base.client.field.FieldLabelDefaultAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

//------------------------------------------------------------------------------
public class AbiFieldLabelDefaultAppearance extends FieldLabelDefaultAppearance
{
public interface AbiFieldStyle extends FieldLabelDefaultAppearance.Style
 {
 
 }

public interface AbiFieldLabelResources extends FieldLabelResources, AbiCommonResources
 {
   /**
    * Both sheets are combined into one stylesheet in the listed order, so rules in
    * AbiFieldLabel.css override stock rules of equal specificity.
    */
   @Override
   @Source({"com/sencha/gxt/theme/base/client/field/FieldLabel.css", "AbiFieldLabel.css"})
   AbiFieldStyle css();
 }

public AbiFieldLabelDefaultAppearance()
 {
   super(GWT.<AbiFieldLabelResources> create(AbiFieldLabelResources.class), GWT.<FieldLabelTemplate> create(FieldLabelTemplate.class));
 }
}
//------------------------------------------------------------------------------
