/*
 * Extends the generic property and depth contracts with what a field editor reads from its
 * metadata: editor settings, edit style bits, handler flags and the metadata object itself.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import ru.ralvotec.abi.common.gwt.client.data.Property;
import ru.ralvotec.abi.gateway.core.model.HasDeep;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public interface StimateProperty extends Property, HasDeep {

  public EditorMetadata getEditorMetadata();

  @Override
  public RecordValue[] getValues();

  /**
   * Edit style flags packed as bits; StimateFieldProperty returns 0 when no style is set.
   */
  public int getEditStyleBitField();

  public boolean isHasEditHandler();

  public boolean isHasListHandler();

  public boolean isHandleCloseUp();

  public StimateFieldMetadata getMetadata();

}
