package ru.ralvotec.abi.ui.gwt.theme.abi.client.field;

import com.sencha.gxt.cell.core.client.form.TriggerFieldCell.TriggerFieldAppearance;
import com.sencha.gxt.theme.base.client.field.TriggerFieldDefaultAppearance;

/**
 * Trigger field appearance of the Abi theme; AbiTriggerField.css is read after the GXT field files.
 */
public interface AbiTriggerFieldAppearance extends TriggerFieldAppearance {

  public interface AbiTriggerFieldStyle extends TriggerFieldDefaultAppearance.TriggerFieldStyle {
  }

}
