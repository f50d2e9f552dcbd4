/*
 * Wraps one field's metadata as an editable property. The constructor keeps the metadata and its
 * editor settings, then calls resetValue, which reads the edit style bits to decide whether the
 * field has a state box, loads the allowed states and current state, and builds the initial value.
 * Most getters read straight from the metadata, so changes to it, such as those made by
 * setCollapsed, are seen by every holder of the same metadata object. The value and the state
 * value are kept in this object and can be changed through setters until resetValue takes them
 * from the metadata again.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.google.common.base.Preconditions;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.data.Property;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.common.shared.util.EnumUtils;

public class StimateFieldProperty implements StimateProperty {
  /**
   * Null-checked in the constructor and final, so every delegating getter can rely on it.
   */
  private final StimateFieldMetadata metadata;
  private boolean hasStateBox;
  /**
   * Taken once from the metadata in the constructor and may be null; in that case there is no
   * state box and the edit style bit field reads as 0.
   */
  private EditorMetadata editorMetadata;
  private List<StateBoxState> allowedStates;
  private StateBoxState stateValue;

  private RecordValue value;

  public StimateFieldProperty(StimateFieldMetadata metadata) {
    super();
    Preconditions.checkNotNull(metadata);
    this.metadata = metadata;
    this.editorMetadata = metadata.getEditor();
    resetValue();
  }

  public String getName() {
    return metadata.getHeader();
  }

  public boolean isReadOnly() {
    return !metadata.isEditable();
  }

  @Override
  public EditorMetadata getEditorMetadata() {
    return editorMetadata;
  }

  @Override
  public RecordValue[] getValues() {
    return metadata.getValues();
  }

  @Override
  public int getEditStyleBitField() {
    // Falls back to 0 when there is no editor metadata or no edit style, so callers can test bits
    // without their own null checks.
    return this.editorMetadata != null && editorMetadata.getEditStyle() != null
        ? editorMetadata.getEditStyle().intValue() : 0;
  }

  @Override
  public boolean isHasEditHandler() {
    return metadata.isOnEdit();
  }

  @Override
  public boolean isHasListHandler() {
    return metadata.isOnList();
  }

  @Override
  public boolean isHandleCloseUp() {
    return metadata.isOnCloseUpList();
  }

  @Override
  public StimateFieldMetadata getMetadata() {
    return metadata;
  }

  public int getDeep() {
    return metadata.getDeep();
  }

  public boolean hasStateBox() {
    return hasStateBox;
  }

  public StateBoxState getStateValue() {
    return stateValue;
  }

  public void setStateValue(StateBoxState value) {
    this.stateValue = value;
  }

  public List<StateBoxState> getAllowedStates() {
    return this.allowedStates;
  }

  @Override
  public RecordValue getValue() {
    return value;
  }

  public void setValue(Object value) {
    // Null is accepted and clears the value; any other object must be a RecordValue or the cast
    // throws ClassCastException.
    this.value = (RecordValue) value;
  }

  /**
   * Сбрасывает значение поля на значение из метаданных поля
   */
  public void resetValue() {
    // Without an edit style, hasStateBox, allowedStates and stateValue keep whatever they held
    // before; on the constructor's call that is false and null.
    if (editorMetadata != null && editorMetadata.getEditStyle() != null) {
      this.hasStateBox = EnumUtils.checkBit(ru.ralvotec.abi.gateway.refbook.model.EditStyle.stateBox,
          editorMetadata.getEditStyle());
      // allowedStates and stateValue are refreshed only while the state-box bit is set; if a later
      // reset finds the bit cleared, they keep their old values.
      if (this.hasStateBox) {
        allowedStates = StateBoxState.getStateFromBitfield(editorMetadata.getMultiCheckSet());
        stateValue = StateBoxState.byOrder(this.metadata.getCheckState());
      }
    }

    // Simple-typed fields always get a RecordValue with a null id, even when the metadata value is
    // null. Other fields get a null value when both objRef and value are null.
    if (StimateFieldMetadataUtils.isSimpleType(metadata)) {
      setValue(new RecordValue(null, metadata.getValue()));
    } else {
      if (metadata.getObjRef() != null || metadata.getValue() != null)
        setValue(new RecordValue(metadata.getObjRef(), metadata.getValue()));
      else
        setValue(null);
    }
  }

  @Deprecated
  public Property.EditStyle getEditStyle() {
    // Always returns null; the edit style is exposed as bits through getEditStyleBitField instead.
    return null;
  }

  /**
   * Возвращает состояние признака сворачивания/разворачивания папки
   */
  public boolean isCollapsed() {
    return this.metadata.isCollapsed();
  }

  /**
   * Назначает состояние признака сворачивания/разворачивания папки
   */
  public void setCollapsed(boolean collapsed) {
    this.metadata.setCollapsed(collapsed);
  }

}
