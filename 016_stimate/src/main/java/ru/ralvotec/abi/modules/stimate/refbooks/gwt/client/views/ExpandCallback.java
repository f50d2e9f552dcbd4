/*
 * Handles the children returned when a DB classifier row is expanded. It expands the record set
 * against the view's field list, clears the parent's collapsed flag and inserts the children right
 * after the parent, one level deeper and in reply order. It then renumbers the shared list and
 * resets the loader and selection.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.shared.RecordUtils;

class ExpandCallback extends BaseAsyncCallback<RecordSet> {
  final Record parent;
  final ClassifierRecordSetControl owner;

  ExpandCallback(final ClassifierRecordSetControl owner, final Record parent) { super(); this.owner = owner; this.parent = parent; }

  @Override
  protected void success(RecordSet result) {
    RecordSet expanded = RecordUtils.expandRecordSet(result, owner.classifierView.recordSetContext.getTableMetadata().getFields());
    // clear the collapsed state flag
    parent.setState(parent.getState() & ~0x80);
    // The parent's index is still valid here because the list was numbered after its last change.
    // For example, a parent at index 4 gets its children at 5, 6 and 7, and the rows after it move
    // down.
    for (int offset = 1, parentIndex = parent.getIndex(), r = 0; r < expanded.getRecords().length; offset++, r++) {
      Record record = expanded.getRecords()[r];
      record.setLevel(parent.getLevel() + 1);
      owner.classifierView.records.add(parentIndex + offset, record);
    }
    for (int i = 0; i < owner.classifierView.records.size(); i++) {
      owner.classifierView.records.get(i).setIndex(i);
    }
    owner.getStimateLoader().init(owner.classifierView.records.size());
    owner.restoreSelection();
  }
}
