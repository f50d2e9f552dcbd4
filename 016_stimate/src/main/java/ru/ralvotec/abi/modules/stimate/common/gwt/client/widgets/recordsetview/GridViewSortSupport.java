/*
 * Turns sort-change events from grid column headers into edits of the context's shared sort list,
 * then hands the whole list to the subclass's doSort. A plain click replaces all sorting with one
 * field, a shift click adds or cycles one field within a multi-field sort, and a remove event
 * drops one field. The edited list is the one held by RecordSetContext, so every holder of that
 * context sees the change.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfoBean;

import java.util.List;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.SortChangedEvent;

/**
 * Вспомогательный класс для организации сортировки колонок RecordSetGrid
 */
public abstract class GridViewSortSupport implements SortChangedEvent.SortChangedEventHandler {
    private final RecordSetContext<?> context;

    public GridViewSortSupport(RecordSetContext<?> context) {
        this.context = context;
    }

    @Override
    public void onSortChangedEvent(SortChangedEvent event) {
        List<SortInfoBean> sortConfigs = context.getSortConfigs();
        if (!event.isRemove()) {
            // Shift cycles one field: absent gives DESC appended at the end, DESC turns to ASC in
            // place, and ASC is removed; three shift clicks on field "a" give [a DESC], then [a
            // ASC], then [].
            if (event.isShift()) {
                SortInfoBean sib = context.findSortConfig(event.getColumnMetadata().getSortFieldName());
                if (sib != null) {
                    if (sib.getSortDir() == SortDir.DESC) {
                        sib.setSortDir(SortDir.ASC);
                    } else {
                        sortConfigs.remove(sib);
                    }
                } else {
                    sortConfigs.add(new SortInfoBean(event.getColumnMetadata().getSortFieldName(), SortDir.DESC));
                }
            } else {
                SortInfoBean sib = context.findSortConfig(event.getColumnMetadata().getSortFieldName());
                SortDir dir;
                if (sib == null) {
                    // A field not yet sorted takes the event's direction, or DESC if there is
                    // none; a sorted field flips, so ASC becomes DESC.
                    dir = event.getSortDir() == null ? SortDir.DESC : event.getSortDir();
                } else {
                    dir = (sib.getSortDir() == SortDir.ASC) ? SortDir.DESC : SortDir.ASC;
                }
                // The list is cleared only after the old direction has been read from sib, and it
                // ends with exactly one entry.
                sortConfigs.clear();
                sortConfigs.add(new SortInfoBean(event.getColumnMetadata().getSortFieldName(), dir));
            }
        } else {
            SortInfoBean sib = context.findSortConfig(event.getColumnMetadata().getSortFieldName());
            if (sib != null) {
                sortConfigs.remove(sib);
            }
        }
        // Runs for every event, even when a remove found no entry and the list did not change.
        doSort(sortConfigs);
    }

    protected abstract void doSort(List<SortInfoBean> sortConfigs);
}
