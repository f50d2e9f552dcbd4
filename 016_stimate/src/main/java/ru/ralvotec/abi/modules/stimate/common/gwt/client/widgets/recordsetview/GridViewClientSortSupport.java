/*
 * Sorts the grid on the client. doSort replaces the store's sort info with one comparator per sort
 * config, each comparing the records' text for the sort field with nulls first in the config's
 * direction. It then updates the view's sort and group row configs and refreshes the grid view.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.sencha.gxt.data.shared.SortInfoBean;
import com.sencha.gxt.data.shared.Store;

import java.util.Comparator;
import java.util.List;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;

/**
 * Grid sort support.
 */
public class GridViewClientSortSupport extends GridViewSortSupport {
  private GridRecordSetView2 gridView;

  public GridViewClientSortSupport(RecordSetContext<SimpleTableMetadata> context, GridRecordSetView2 gridView) {
    super(context);
    this.gridView = gridView;
  }

  @Override
  protected void doSort(List<SortInfoBean> sortConfigs) {
    // Cleared first so earlier sort settings do not mix with the new ones; configs are then added
    // in list order. Comparison is on text, so "10" sorts before "9".
    gridView.getGrid().getStore().clearSortInfo();
    for(SortInfoBean sortInfoBean: sortConfigs)
      gridView.getGrid().getStore().addSortInfo(
          new Store.StoreSortInfo(
              Comparator.comparing(
                  (Record r) -> r.getText(sortInfoBean.getSortField()),
                  Comparator.nullsFirst(String::compareTo)
                  ),
              sortInfoBean.getSortDir()));
    gridView.updateSortAndGroupRowConfigs();
    gridView.getGrid().getView().refresh();
  }
}
