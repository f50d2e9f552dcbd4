/*
 * Replaces the classifier view's whole records list with the top-level records of a DB classifier,
 * expanded against the view's field list. It then numbers each record by its position and sizes
 * the loader to the list. Unlike ExpandCallback, it sets no levels and does not restore the
 * selection.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import java.util.Arrays;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.shared.RecordUtils;

class FirstLoadCallback extends BaseAsyncCallback<RecordSet> {
  final ClassifierRecordSetControl owner;

  FirstLoadCallback(final ClassifierRecordSetControl owner) { super(); this.owner = owner; }

  @Override
  protected void success(RecordSet result) {
    Record[] expanded = RecordUtils.expandRecordSet(result, owner.classifierView.recordSetContext.getTableMetadata().getFields()).getRecords();
    owner.classifierView.records.clear();
    owner.classifierView.records.addAll(Arrays.asList(expanded));
    for (int i = 0; i < owner.classifierView.records.size(); i++) {
      owner.classifierView.records.get(i).setIndex(i);
    }
    owner.getStimateLoader().init(owner.classifierView.records.size());
  }
}
