/*
 * Shows and edits the parameters of one master record as a property grid built on
 * SimpleStimatePropertiesGrid. loadData stores the record's Code and group id and then calls the
 * inherited reload. loadPropertyStore fetches KindPaymentParamsMetadata and refills the store, and
 * createSetPropertyRequest tags each edit with the stored module and group. groupId, module and
 * masterRecordCode are shared state: the load sets them and later edit requests read them.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.salary.model.KindPaymentParamsMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.rpc.KindPaymentRpc;

public class KindPaymentPropertiesGrid extends SimpleStimatePropertiesGrid<StimateFieldProperty> implements DetailView {

	/**
	 * Starts at "0". loadData may set it to null, and a null value is sent as "0" in both load and
	 * edit requests.
	 */
	private String groupId = "0";
	/**
	 * Each successful load replaces it with the server's module, or with null when the server
	 * returns none or an empty one.
	 */
	private String module = "programs";
	private String masterRecordCode;

	public KindPaymentPropertiesGrid() {
		super(PropertyGridHelper.<StimateFieldProperty>createPropertyStore(), null);
	}

	@Override
	protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid,
			final AsyncCallback<Void> callback) {
		if (masterRecordCode == null) {
			// Without a code no RPC is made; the caller's callback receives the failure directly.
			callback.onFailure(new Throwable("MasterRecordCode is null!"));
			return;
		}
		KindPaymentRpc.Async.getKindPaymentParams(groupId == null ? "0" : groupId, masterRecordCode, true,
				new ClientAsyncCallback<KindPaymentParamsMetadata>() {

					@Override
					protected void success(KindPaymentParamsMetadata result) {
						getStore().clear();
						path = result.getPath();
						// Strings.isNullOrEmpty maps an empty module to null, so edit requests
						// never carry an empty module string.
						module = !Strings.isNullOrEmpty(result.getModule()) ? result.getModule() : null;
						if (result.getItems() != null) {
							PropertyGridHelper.fillProperyStore(KindPaymentPropertiesGrid.this, result.getItems(),
									false);
						}
						callback.onSuccess(null);
					}

					@Override
					protected void failure(Throwable caught) {
						// The caller's callback reports the error and removes its mask.
						callback.onFailure(caught);
					}

				});
	}

	@Override
	protected RpcRequest createSetPropertyRequest(StimateFieldProperty fp, String id, String text, Integer checkState,
			Integer listIndex, boolean textChanged, String module) {
		// The module argument is ignored; the module stored by the last load is passed to the base
		// request instead.
		return super.createSetPropertyRequest(fp, id, text, checkState, listIndex, textChanged, this.module)
				.addParameter("GroupID", groupId == null ? "0" : groupId);
	}

	@Override
	public void setEditable(boolean isEditable) {
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public void loadData(Record masterRecord) {
		// With no record the grid is emptied; a missing Code ends in the failure branch of
		// loadPropertyStore.
		if (masterRecord == null) {
			clearData();
			return;
		}
		masterRecordCode = masterRecord.getId("Code");
		groupId = masterRecord.getId("Параметры");
		reload();
	}

	@Override
	public void clearData() {
		masterRecordCode = null;
		store.clear();
	}
}
