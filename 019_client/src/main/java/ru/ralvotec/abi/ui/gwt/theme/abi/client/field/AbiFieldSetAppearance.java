/*
 * Provides a field set appearance whose style is the stock FieldSet.css followed by
 * AbiFieldSet.css, with the common resources mixed into the bundle. The no-argument constructor
 * builds the bundle through GWT deferred binding. The other constructor lets a caller hand in a
 * prepared bundle, which goes straight to the base appearance.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.field;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.theme.base.client.field.FieldSetDefaultAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * Основной {@link FieldSet} appearance.
 */
//------------------------------------------------------------------------------
public class AbiFieldSetAppearance extends FieldSetDefaultAppearance
{
/**
 * Narrows the base style type without adding class names of its own.
 */
public interface AbiFieldSetStyle extends FieldSetDefaultAppearance.FieldSetStyle
 {
 }

public interface AbiFieldSetResources extends FieldSetResources, AbiCommonResources
 {
   /**
    * The style definition to use with this appearance.
    * 
    * @return the style.
    */
   @Override
   @Source({"com/sencha/gxt/theme/base/client/field/FieldSet.css", "AbiFieldSet.css"})
   AbiFieldSetStyle css();
 }

public AbiFieldSetAppearance()
 {
   this(GWT.<AbiFieldSetResources> create(AbiFieldSetResources.class));
 }

public AbiFieldSetAppearance(AbiFieldSetResources resources)
 {
   super(resources);
 }
}
  //------------------------------------------------------------------------------
