/*
 * Serializable model holding an array of record values and a current selection. The Stiml
 * annotations tie items to the "Items" nodes and current to the "Current" attribute of the "Items"
 * node.
 */
package ru.ralvotec.abi.gateway.core.model;

import java.util.Arrays;

import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNode;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class AccountPlanConfig extends BaseStimateModel {
  private static final long serialVersionUID = 1859623430806661136L;

  @StimlNodes("Items")
  private RecordValue[] items;

  @StimlNode("Items")
  @StimlNodeAttribute("Current")
  private String current;

  /**
   * Returns and stores the array itself, not a copy.
   */
  public RecordValue[] getItems() {
    return items;
  }

  public void setItems(RecordValue[] items) {
    this.items = items;
  }

  public String getCurrent() {
    return current;
  }

  public void setCurrent(String current) {
    this.current = current;
  }

  @Override
  public String toString() {
    // Arrays.toString prints each element and prints a null array as "null".
    return "AccountPlanConfig [items=" + Arrays.toString(items) + ", current=" + current + "]";
  }
}
