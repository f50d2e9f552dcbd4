/*
 * Controls a classifier's record set in one of two ways, chosen by the metadata's isDb flag. For
 * DB classifiers, the first load and each expand fetch records through ClassifierRpc.
 * FirstLoadCallback or ExpandCallback then writes them into the classifier view's shared records
 * list, while collapsing is done locally here. Other classifiers use the base RecordSetControl
 * behaviour. Whenever this class or its callbacks change the list, they renumber every record and
 * reset the loader to the new size.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.common.base.Strings;

import java.util.List;

import ru.ralvotec.abi.gateway.refbook.model.ClassifierMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.ClassifierRpc;

class ClassifierRecordSetControl extends RecordSetControl {
  final ClassifierMetadata tableMetadata;
  final ClassifierView classifierView;

  ClassifierRecordSetControl(final ClassifierView classifierView, RpcRequestBuilder requestBuilder, RecordSetContext recordSetContext, StimateBufferedLoader bufferedLoader, final ClassifierMetadata tableMetadata) {
    super(requestBuilder, recordSetContext, bufferedLoader);
    this.classifierView = classifierView;
    this.tableMetadata = tableMetadata;
    // Starts the first load, with no record id, now that tableMetadata is set.
    firstInit(null);
  }

  @Override
  public boolean canDeleteRecords(List<Record> records) {
    for (Record r : records) {
      if ((!Strings.isNullOrEmpty(r.getRecordId()) && r.getRecordId().contains("-")) || !Strings.isNullOrEmpty(r.getText("$CfgID"))) {
        return false;
      }
    }
    return super.canDeleteRecords(records);
  }

  @Override
  public void firstInit(String recordId) {
    // the base constructor's call comes before the fields are set: the first load waits for the constructor's own
    if (tableMetadata == null) {
      return;
    }
    if (tableMetadata.isDb()) {
      // DB classifiers load their top level, with a null parent, through ClassifierRpc; recordId
      // is not used on this path.
      ClassifierRpc.Async.getRecordsFromDB(classifierView.module, classifierView.context.getObjType(), null, new FirstLoadCallback(this));
    } else {
      super.firstInit(recordId);
    }
  }

  @Override
  protected void expand(Record parent, boolean expand) {
    if (tableMetadata.isDb()) {
      if (expand) {
        // Fetches the parent's children by its record ID, and ExpandCallback inserts them.
        ClassifierRpc.Async.getRecordsFromDB(classifierView.module, classifierView.context.getObjType(), parent.getRecordId(), new ExpandCallback(this, parent));
      } else {
        // Removes the rows right after the parent that sit at a deeper level, stopping at the
        // first row that does not. For a parent at level 1 followed by rows at levels 2, 3, 2 and
        // 1, the first three are removed and the level-1 row stays.
        int index = classifierView.records.indexOf(parent);
        while (classifierView.records.size() > (index + 1) && classifierView.records.get(index + 1).getLevel() > parent.getLevel()) {
          classifierView.records.remove(index + 1);
        }
        // Renumbers the records so each index matches its list position again after the removal.
        for (int i = 0; i < classifierView.records.size(); i++) {
          classifierView.records.get(i).setIndex(i);
        }
        // set the collapsed state flag
        parent.setState(parent.getState() | 0x80);
        getStimateLoader().init(classifierView.records.size());
        restoreSelection();
      }
    } else {
      super.expand(parent, expand);
    }
  }

}
