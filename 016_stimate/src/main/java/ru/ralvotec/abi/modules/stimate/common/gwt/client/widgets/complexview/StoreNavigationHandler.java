/*
 * Answers the navigation bar's first, last, next and previous requests by asking the
 * RecordSetViewSupport supplied by the held HasRecordSetViewSupport, using that holder's active
 * record as the reference point for next, previous, isFirst and isLast. Each getter passes its
 * result straight to callback.onSuccess within the same call and never calls onFailure. The holder
 * can be replaced at any time through setHasRecordSetViewSupport, and later requests then go to
 * the new one.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.NavigationRecordBar;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;

@Deprecated
public class StoreNavigationHandler implements NavigationRecordBar.NavigationHandler<Record> {
  /**
   * Supplies both the record-set helper and the current active record, so position queries always
   * follow what the view currently focuses.
   */
  public interface HasRecordSetViewSupport {
    RecordSetViewSupport getRecordSetViewSupport();

    Record getActiveRecord();
  }

  private HasRecordSetViewSupport h;

  @SuppressWarnings("hiding")
  public StoreNavigationHandler(HasRecordSetViewSupport h) {
    this.h = h;
  }

  public void setHasRecordSetViewSupport(HasRecordSetViewSupport h) {
    this.h = h;
  }

  @Override
  public void getFirst(AsyncCallback<Record> callback) {
    callback.onSuccess(h.getRecordSetViewSupport().getFirstRecord());
  }

  @Override
  public void getLast(AsyncCallback<Record> callback) {
    callback.onSuccess(h.getRecordSetViewSupport().getLastRecord());
  }

  @Override
  public void getNext(AsyncCallback<Record> callback) {
    // Next and previous are computed relative to the active record at the moment of the call, not
    // to a stored position.
    callback.onSuccess(h.getRecordSetViewSupport().getNextRecord(h.getActiveRecord()));
  }

  @Override
  public void getPrevious(AsyncCallback<Record> callback) {
    callback.onSuccess(h.getRecordSetViewSupport().getPrevRecord(h.getActiveRecord()));
  }

  @Override
  public boolean isLast() {
    return h.getRecordSetViewSupport().isLastRecord(h.getActiveRecord());
  }

  @Override
  public boolean isFirst() {
    return h.getRecordSetViewSupport().isFirstRecord(h.getActiveRecord());
  }

  @Override
  public boolean hasSelected() {
    // True only when the holder reports a non-null active record.
    return h.getActiveRecord() != null;
  }
}
