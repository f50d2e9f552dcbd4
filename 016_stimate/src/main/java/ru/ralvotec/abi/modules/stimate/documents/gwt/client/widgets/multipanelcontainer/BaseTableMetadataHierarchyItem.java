/*
 * Builds a tree of hierarchy items that mirrors a BaseTableMetadata and its nested details, with
 * one item per metadata and each item identified by its object type. Every item that has details
 * gets a DetailsDelayedLoadTask. Setting a master record on that task masks the child views, marks
 * every child dirty and schedules a reload 300 ms later. The reload refreshes only the first
 * active child; the other children keep their dirty flag. The dirty flag is the state shared
 * between the task and the children.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer;

import com.google.common.collect.FluentIterable;
import com.sencha.gxt.core.client.util.DelayedTask;

import java.util.ArrayList;
import java.util.Objects;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.LoadableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.common.shared.util.Lists;

public class BaseTableMetadataHierarchyItem
        extends HierarchyViewItem<BaseTableMetadataHierarchyItem> {

    private BaseTableMetadata baseTableMetadata;
    /**
     * boolean, признак устаревших данных, т.е. документ был обновлен (например, выполнено сохранение, загрузка новых данных и т.п.) уже после последнего показа данной детальной конфигурации
     */
    private boolean dirty;

    private RecordSetControl recordSetControl;

    private DetailsDelayedLoadTask detailsDelayedLoadTask;

    public BaseTableMetadataHierarchyItem(final BaseTableMetadata baseTableMetadata) {
        this(baseTableMetadata, null);
    }

    /**
     * Recurses through the details, giving each child this item as its parent. Leaves have no
     * details, so their load task stays null.
     */
    private BaseTableMetadataHierarchyItem(
            final BaseTableMetadata baseTableMetadata
            , final BaseTableMetadataHierarchyItem parentMetadataItem) {
        super(parentMetadataItem);
        setBaseTableMetadata(baseTableMetadata);
        final BaseTableMetadata[] details = baseTableMetadata.getDetails();
        if (!Lists.isNullOrEmpty(details)) {
            setDetailsDelayedLoadTask(new DetailsDelayedLoadTask(this));
            final ArrayList<BaseTableMetadataHierarchyItem> children = new ArrayList<>(details.length);
            for (final BaseTableMetadata detailMetadata : details) {
                children.add(new BaseTableMetadataHierarchyItem(detailMetadata, BaseTableMetadataHierarchyItem.this));
            }
            setChildren(children);
        }
    }

    /**
     * Searches the hierarchy from the root for an item whose object type equals objType;
     * Objects.equals lets a null objType match a null type.
     */
    public static BaseTableMetadataHierarchyItem findByObjType(final BaseTableMetadataHierarchyItem rootHierarchy, final String objType) {
        return HierarchyViewItem.findHierarchyViewPart(rootHierarchy, metadata ->
                Objects.equals(metadata.getBaseTableMetadata().getObjType(), objType));
    }

    public BaseTableMetadata getBaseTableMetadata() {
        return baseTableMetadata;
    }

    public DetailsDelayedLoadTask getDetailsDelayedLoadTask() {
        return detailsDelayedLoadTask;
    }

    @Override
    public String getId() {
        return getBaseTableMetadata().getObjType();
    }

    public RecordSetControl getRecordSetControl() {
        return recordSetControl;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setBaseTableMetadata(final BaseTableMetadata baseTableMetadata) {
        this.baseTableMetadata = baseTableMetadata;
    }

    public void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }

    public void setRecordSetControl(final RecordSetControl recordSetControl) {
        this.recordSetControl = recordSetControl;
    }

    private void setDetailsDelayedLoadTask(final DetailsDelayedLoadTask detailsDelayedLoadTask) {
        this.detailsDelayedLoadTask = detailsDelayedLoadTask;
    }

    public static class DetailsDelayedLoadTask
            extends DelayedTask {
        protected final BaseTableMetadataHierarchyItem metadataHierarchyItem;
        private Record masterRecord;
        /**
         * Delay in milliseconds before reloadActive runs.
         */
        private final int delay = 300;

        public DetailsDelayedLoadTask(final BaseTableMetadataHierarchyItem metadataHierarchyItem) {
            this.metadataHierarchyItem = metadataHierarchyItem;
        }

        public void onExecute() {
            reloadActive();
        }

        /**
         * DelayedTask.delay cancels any pending run before scheduling a new one. For example,
         * three master records set 100 ms apart lead to a single reload, 300 ms after the last
         * call, using the last record.
         */
        public void setMasterRecord(final Record masterRecord) {
            this.masterRecord = masterRecord;
            // Masks every child that already has a view, passing null as the mask text.
            maskWidgets(null);
            FluentIterable.from(metadataHierarchyItem.getChildren())
                    .forEach(rsh -> rsh.setDirty(true));
            delay(delay);
        }

        protected void maskWidgets(final String mask) {
            FluentIterable.from(metadataHierarchyItem.getChildren())
                    .filter(rsi -> rsi.getViewNormal() != null)
                    .forEach(rsh -> ((LoadableView) rsh.getViewNormal()).applyMask(mask));
        }

        /**
         * Acts only on the first active child, and only if it is dirty and already has a view.
         */
        private void reloadActive() {
            final BaseTableMetadataHierarchyItem active = FluentIterable.from(metadataHierarchyItem.getChildren())
                    .filter(HierarchyViewItem::isActive)
                    .first()
                    .orNull();
            if (active != null && active.isDirty()) {
                if (active.getViewNormal() != null) {
                    // The flag is cleared before loading, so another run for the same master
                    // record does not load the same data twice.
                    active.setDirty(false);

                    final LoadableView detailView = (LoadableView) active.getViewNormal();
                    // Data is loaded only for a present, non-group record. Otherwise the view is
                    // cleared and masked with a reason, checked in this order: no record, new
                    // record, group record.
                    if (masterRecord != null && !masterRecord.isGroup()) {
                        detailView.loadData(masterRecord);
                        detailView.forceRemoveMask();
                    } else {
                        detailView.clearData();
                        String maskText = null;
                        if (masterRecord == null) {
                            maskText = "Не выбрана мастер-запись";
                        } else if (masterRecord.isNewRecord()) {
                            maskText = "Для редактирования детализации необходимо сохранить мастер-запись";
                        } else if (masterRecord.isGroup()) {
                            maskText = "Для данной мастер-записи детализация недоступна";
                        }
                        detailView.applyMask(maskText);
                    }
                }
            }
        }
    }
}
