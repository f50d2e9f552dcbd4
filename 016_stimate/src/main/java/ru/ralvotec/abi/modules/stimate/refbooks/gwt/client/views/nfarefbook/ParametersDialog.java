/*
 * Modal dialog that shows and edits one group's parameters in a property grid. The grid's load
 * override asks the server for the group with GetGroupParams, stores the reply in nfaParameters,
 * puts the group name in the title and fills the grid from rows built by generateMetadata. The
 * setPropertyValue override applies edits locally, without a server call. On a hide through OK
 * after data has arrived, the hide handler reads the edited values back from the grid store by key
 * and sends them with SetGroupParams.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;

import java.util.ArrayList;
import java.util.HashMap;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.NfaParameters;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.RefBooksService;
import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Диалоговое окно с параметрами группы
 */
public class ParametersDialog extends Dialog {
	/**
	 * Holds the group data from the last successful load. It stays null until the server answers,
	 * and the hide handler checks it to skip saving.
	 */
	private NfaParameters nfaParameters;
	private SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid;

	/**
	 * The anonymous grid and the hide handler both capture the module and group id, so the load
	 * and save requests target the same group.
	 */
	public ParametersDialog(final String module, final String groupId) {
		setResizable(false);
		setClosable(false);
		setHideCollapseTool(true);
		setHideOnButtonClick(true);
		setModal(true);
		setWidth(400);
		setHeight(225);

		propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(),
				null) {
			@Override
			protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid,
					final AsyncCallback<Void> callback) {
				// Only the success path calls callback.onSuccess, and it does so after the store
				// is filled. A failed request leaves nfaParameters unchanged.
				final RpcRequest request = new RpcRequest(module, "GetGroupParams").addParameter("GroupID", groupId);
				RefBooksService.Async.getNfaParameters(request, new ClientAsyncCallback<NfaParameters>() {
					@Override
					protected void success(NfaParameters result) {
						nfaParameters = result;
						ParametersDialog.this.setHeadingText("Параметры группы: " + nfaParameters.getName());
						// Metadata ids become the store keys that the hide handler later passes to
						// findModelWithKey, so ids here and keys there must match.
						PropertyGridHelper.fillProperyStore(propertiesGrid, generateMetadata(nfaParameters), true, true);
						callback.onSuccess(null);
					}
				});
			}

			@Override
			protected void setPropertyValue(StimateFieldProperty fp, String id, String text, Integer checkState,
					Integer listIndex, boolean textChanged, AsyncCallback<RecordValueFiltered> callback) {
				// Builds the new cell value and returns it at once through the callback. For a
				// boolean-typed field with a check state, the state is kept and also written as
				// text (state 1 gives text "1"), because the save step reads only getText. Other
				// fields keep the typed text.
				RecordValueFiltered rvf = new RecordValueFiltered();
				if (checkState != null && StimateFieldMetadataUtils.isBooleanType(fp.getMetadata())) {
					rvf.setCheckState(checkState);
					rvf.setText(checkState.toString());
				} else
					rvf.setText(text);
				rvf.setId(fp.getMetadata().getId());
				rvf.setObjRef(id);
				callback.onSuccess(rvf);
			}

		};
		propertiesGrid.setBorders(true);
		propertiesGrid.reload();
		setWidget(propertiesGrid);

		setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CLOSE);

		addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {

			@Override
			public void onDialogHide(DialogHideEvent de) {
				// Saving happens only on the OK button and only after data has loaded. CLOSE, or
				// OK before the load returns, sends nothing.
				if (de.getHideButton() == PredefinedButton.OK && nfaParameters != null) {
					ListStore<StimateFieldProperty> store = propertiesGrid.getStore();
					RpcRequest request = new RpcRequest(module, "SetGroupParams").addParameter("GroupID", groupId)
							.addParameter("Code", store.findModelWithKey("Code").getValue().getText())
							.addParameter("Format", store.findModelWithKey("Format").getValue().getText())
							.addParameter("GenName", store.findModelWithKey("GenName").getValue().getText())
							.addParameter("Preview", store.findModelWithKey("Preview").getValue().getText());
					// A command is built only when at least one per-item row exists. With two
					// items and rows GenName0 and GenName1 in the store, the command gets contents
					// Item0 and Item1, each holding that item's OrgTypeCls, OrgName and edited
					// Value. With no matching rows the request carries no command.
					RpcCommand command = null;
					if (nfaParameters.getItems() != null)
						for (int i = 0; i < nfaParameters.getItems().length; i++) {
							// Index i ties a store row to the same item in nfaParameters, so
							// generateMetadata must create the rows in item order.
							StimateFieldProperty sfp = store.findModelWithKey("GenName" + i);
							if (sfp == null)
								continue;
							RecordValue recordValue = sfp.getValue();
							if (command == null)
								command = new RpcCommand();
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("OrgTypeCls", nfaParameters.getItems()[i].getOrgTypeCls());
							item.put("OrgName", nfaParameters.getItems()[i].getOrgName());
							item.put("Value", recordValue.getText());
							command.addContent("Item" + i, item);
						}
					if (command != null)
						request.setCommand(command);

					StimateCommonRpc.Async.sendCommand(request, new BaseAsyncCallback());
				}
				// The handler removes itself after its first run, so later hides of the same
				// dialog do not save again.
				ComponentHelper.removeHandler(ParametersDialog.this, DialogHideEvent.getType(), this);
			}
		});
	}

	/**
	 * Builds the grid rows in display order: Code, Format, GenName, one spinner row per item, then
	 * Preview. Each row's id is the store key that the save step looks up.
	 */
	private ParamMetadata[] generateMetadata(NfaParameters nfaParameters) {
		ArrayList<ParamMetadata> metadatas = new ArrayList<ParamMetadata>();
		// Код
		metadatas.add(new StimateFieldMetadataBuilder().fieldName("Code").id("Code").header("Код группы").editable(true)
				.dataType(Integer.valueOf(12)).editMask(nfaParameters.getMask()).value(nfaParameters.getCode())
				.editable(true).asParamMetadata());
		metadatas.add(new StimateFieldMetadataBuilder().fieldName("Format").id("Format")
				.header("Формат инв. номера").editable(true).dataType(Integer.valueOf(12)).editable(true)
				.value(nfaParameters.getFormat()).asParamMetadata());
		metadatas.add(new StimateFieldMetadataBuilder().fieldName("GenName").id("GenName")
				.header("Генератор номера").editable(true).dataType(Integer.valueOf(12))
				.value(nfaParameters.getGenName()).editable(false).asParamMetadata());
		// Row ids are GenName plus the item index, so the first item's row is GenName0. Each row's
		// header is the item's organisation name, and its object reference is the item's
		// OrgTypeCls.
		if (nfaParameters.getItems() != null) {
			for (int i = 0; i < nfaParameters.getItems().length; i++) {
				metadatas.add(new StimateFieldMetadataBuilder().fieldName("GenName" + i).id("GenName" + i)
						.header(nfaParameters.getItems()[i].getOrgName()).editable(true)
						.dataType(Integer.valueOf(5)).value(nfaParameters.getItems()[i].getValue())
						.objRef(nfaParameters.getItems()[i].getOrgTypeCls()).editable(true).deep(1)
						.editStyle(EditStyle.spinner).asParamMetadata());
			}
		}
		// Preview
		metadatas.add(new StimateFieldMetadataBuilder().fieldName("Preview").id("Preview")
				.header("Использовать для представления объектов из других групп").editable(true)
				.dataType(Integer.valueOf(13)).value(nfaParameters.getPreview()).checkState(SafeUtils.toInteger(nfaParameters.getPreview(), 0))
				.editStyle(EditStyle.stateBox, EditStyle.inputNotAllowed).asParamMetadata());
		return metadatas.toArray(new ParamMetadata[0]);
	}
}
