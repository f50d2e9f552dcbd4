/*
 * Per-stimate-config preferences that lazily create one grid preferences node on first access and
 * return that same node afterwards. The node's path is groupName and viewKey joined by a dot, for
 * example "orders.main".
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.PerStimateConfigPreferences;

public class GridViewPreferences extends PerStimateConfigPreferences {
  private GridPreferencesNode gridPreferencesNode;
  private String groupName;
  private String viewKey;

  protected GridViewPreferences(String nodeName, String groupName, String viewKey) {
    super(nodeName, 1);
    this.groupName = groupName;
    this.viewKey = viewKey;
  }

  public GridPreferencesNode getGridPreferences() {
    if(gridPreferencesNode == null) {
      gridPreferencesNode = new GridPreferencesNode(getNode(), groupName + '.' + viewKey);
    }
    return gridPreferencesNode;
  }
}
