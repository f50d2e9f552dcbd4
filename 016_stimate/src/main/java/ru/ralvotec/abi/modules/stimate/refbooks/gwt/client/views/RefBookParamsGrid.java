/*
 * Property grid that shows a master record's parameters: loadData stores the record id, clears the
 * dirty flag and reloads, and loadPropertyStore fetches the parameter metadata for that id, the
 * path and the detail's prm value, then fills the store. Editability maps to the grid's read-only
 * flag.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RefBookDetailMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.ParamFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.RefBooksService;

public class RefBookParamsGrid extends SimpleStimatePropertiesGrid<StimateFieldProperty> implements DetailView {

	protected String masterId;
	protected String module;
	protected RefBookDetailMetadata detailMetadata;
	protected boolean dirty;

	public RefBookParamsGrid(String parentModule, RefBookDetailMetadata detailMetadata) {
		super(PropertyGridHelper.<StimateFieldProperty>createPropertyStore(), detailMetadata.getPath());
		this.detailMetadata = detailMetadata;
		// The detail's own module wins; the parent module is only a fallback when it is null.
		this.module = detailMetadata.getModule() != null ? detailMetadata.getModule() : parentModule;
		ensureDebugId("refBookPropPanel");
	}

	@Override
	public void clearData() {
		resetProperties();
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isEditable() {
		// isEditable and setEditable are inverse views of the read-only flag.
		return !isReadOnly();
	}

	@Override
	public void loadData(Record masterRecord) {
		// The master record must be non-null; its id is what loadPropertyStore requests parameters
		// for.
		masterId = masterRecord.getRecordId();
		dirty = false;
		reload();
	}

	@Override
	public void markDirty() {
		dirty = true;
	}

	@Override
	public void setEditable(boolean editable) {
		setReadOnly(!editable);
	}

	@Override
	public boolean supportLazyLoad() {
		return true;
	}

	@Override
	protected ParamFieldCell createFieldCell(StimateFieldProperty prop) {
		return new ParamFieldCell(prop, path);
	}

	@Override
	protected void loadPropertyStore(final BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid,
		final AsyncCallback<Void> callback) {

		RefBooksService.Async.getParamPanelMetadata(module, masterId, path, detailMetadata.getPrm(),
			new BaseAsyncCallback<ParamsMetadata>(this) {
				@Override
				protected void success(ParamsMetadata result) {
					// A path from the response is adopted only while none is set, so later loads
					// send that path back.
					if (path == null && result.getPath() != null)
						path = result.getPath();
					// The callback is completed only from success, after the store is filled, so a
					// failed RPC never reaches it here.
					PropertyGridHelper.fillProperyStore(propertiesGrid, result.getItems(), true);
					callback.onSuccess(null);
				}
			});
	}

}
