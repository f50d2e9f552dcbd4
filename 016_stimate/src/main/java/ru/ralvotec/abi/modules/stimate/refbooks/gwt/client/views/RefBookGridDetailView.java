/*
 * Detail view that wraps a full reference-book grid for the detail metadata, bound to the master
 * context and optionally to a master refresher, and forwards editing, selection and data calls to
 * its record set control. loadData fires a DetailLoadedEvent once and reloads the grid, except
 * right after createSelectableView, where the grid keeps the selection it was just given. The
 * dirty flag is set by markDirty and cleared by each load.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBookDetailMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.HasObjType;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetInjectDataSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.events.DetailLoadedEvent;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SelectableViewGridCard;

public class RefBookGridDetailView extends BaseRefBookDetailView implements SelectableView.IsSelectableView, HasObjType, RecordSetInjectDataSupport, DetailLoadedEvent.HasDetailLoadedEventHandler<RefBookGridDetailView> {

	/**
	 * Set by the first loadData so DetailLoadedEvent goes out only once per view.
	 */
	private boolean detailLoadedEventFired;
	private RefBookView<RefBookDetailMetadata> refBookView;
	private boolean dirty;
	/**
	 * Record id selected by createSelectableView; a non-null value makes the next loadData skip
	 * its reload.
	 */
	private String selectAfterLoad;

	public RefBookGridDetailView(RefBookDetailMetadata metadata, StimateRuntimeContext masterContext, RecordSetContext.MasterHandler masterRecordRefresher) {
		super(metadata);
		RefBookView.RefBookSettings<RefBookDetailMetadata> settings = new RefBookView.RefBookSettings<RefBookDetailMetadata>(metadata.getModule(), metadata, masterContext, null);
		refBookView = new RefBookView<RefBookDetailMetadata>(settings);
		// Without a refresher the grid's context gets no detailization setting.
		if(masterRecordRefresher != null) refBookView.getRecordSetContext().setDetailization(masterRecordRefresher);
		VerticalLayoutContainer container = new VerticalLayoutContainer();
		// Layout data 1, 1 lets the grid fill the container's full width and height.
		container.add(refBookView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		initWidget(container);
	}

	@Override
	public void addChangeAndSave(Record record, ColumnMetadata columnMetadata, RecordValue value) {
		refBookView.getRecordSetControl().addChangeAndSave(record, columnMetadata, value);
	}

	@Override
	public HandlerRegistration addDetailLoadedEventHandler(DetailLoadedEvent.DetailLoadedEventHandler<RefBookGridDetailView> handler) {
		return addHandler(handler, DetailLoadedEvent.TYPE);
	}

	@Override
	public void clearData() {
		refBookView.getRecordSetControl().clearData();
	}

	@Override
	public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
		// The ObjRef id is both selected now and remembered, so the following loadData does not
		// reload over it.
		refBookView.getRecordSetControl().selectById(selectAfterLoad = dialogMetadata.asString("ObjRef"));
		return new SelectableViewGridCard(refBookView.getRecordSetControl()) {
			@Override
			public Widget asWidget() {
				return RefBookGridDetailView.this.asWidget();
			}
		};
	}

	@Override
	public ColumnMetadata getColumnMetadataWithEditorConfig(String fieldname) {
		return refBookView.getRecordSetControl().getColumnMetadataWithEditorConfig(fieldname);
	}

	@Override
	public String getObjType() {
		// The object type comes from the detail metadata, not from the inner grid.
		return getDetailMetadata().getObjType();
	}

	@Override
	public Record getSelectedItem() {
		return refBookView.getRecordSetControl().getSelectedItem();
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isEditable() {
		return refBookView.getRecordSetControl().isEditable();
	}

	@Override
	public void loadData(Record masterRecord) {
		if(!detailLoadedEventFired) {
			fireEvent(new DetailLoadedEvent<RefBookGridDetailView>(this));
			detailLoadedEventFired = true;
		}
		// With a pending selection the reload is skipped for this one load; the id is dropped
		// either way, so later loads reload again.
		if(selectAfterLoad == null) refBookView.getRecordSetControl().reload();
		else selectAfterLoad = null;
		selectAfterLoad = null;
		// Any load, including one that skipped the reload, clears the dirty flag.
		dirty = false;
	}

	@Override
	public void markDirty() {
		dirty = true;
	}

	@Override
	public void setEditable(boolean editable) {
		refBookView.getRecordSetControl().setEditable(editable);
	}

	@Override
	public boolean supportLazyLoad() {
		return true;
	}

}
