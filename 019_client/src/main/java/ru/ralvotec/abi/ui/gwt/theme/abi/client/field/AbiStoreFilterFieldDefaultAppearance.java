/*
 * Builds a store filter field appearance from a bundle that layers project stylesheets over the
 * stock value-base, text and trigger field styles. The bundle also supplies its own trigger images
 * and text background. The only constructor creates that bundle with deferred binding and passes
 * it to the base appearance.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.field;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.field.StoreFilterFieldDefaultAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

//------------------------------------------------------------------------------
public class AbiStoreFilterFieldDefaultAppearance extends StoreFilterFieldDefaultAppearance
{
/**
 * The resources associated with this appearance.
 */
public interface AbiStoreFilterFieldResources extends StoreFilterFieldResources, AbiCommonResources
 {
  /**
   * The style definition to use with this appearance.
   * 
   * @return the style.
   */
  @Override
  @Source({"com/sencha/gxt/theme/base/client/field/ValueBaseField.css", "AbiValueBaseField.css", "com/sencha/gxt/theme/base/client/field/TextField.css", "AbiTextField.css", "com/sencha/gxt/theme/base/client/field/TriggerField.css", "AbiTriggerField.css"})
  AbiStoreFilterFieldStyle css();

  /**
   * Tiled horizontally so the single image can stretch across a field of any width.
   */
  @Source("background.png")
  @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
  ImageResource textBackground();

  @Source("triggerArrow.png")
  ImageResource triggerArrow();

  /**
   * Reuses triggerArrow.png, so a focused trigger looks the same as an idle one.
   */
  @Source("triggerArrow.png")
  ImageResource triggerArrowFocus();

  @Source("triggerArrowOver.png")
  ImageResource triggerArrowOver();

  /**
   * Reuses triggerArrowOver.png, so a pressed trigger shows the same image as a hovered one.
   */
  @Source("triggerArrowOver.png")
  ImageResource triggerArrowClick();
 }

/**
 * The style definition associated with this appearance.
 */
public interface AbiStoreFilterFieldStyle extends StoreFilterFieldStyle
 {
 }

public AbiStoreFilterFieldDefaultAppearance()
 {
   super(GWT.<AbiStoreFilterFieldResources> create(AbiStoreFilterFieldResources.class));
 }
}
//------------------------------------------------------------------------------
