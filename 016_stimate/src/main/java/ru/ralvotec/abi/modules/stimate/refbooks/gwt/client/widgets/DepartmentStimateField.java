/*
 * Non-typing combo box for picking a department from the departments module, with a pseudo-entry
 * with id "0" that stands for all departments. Its values proxy fetches the list with
 * GetObjectValues, puts the pseudo-entry first and hands the array to the field. That entry is
 * also the initial value, so the field starts with a selection.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValuePage;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;

public class DepartmentStimateField extends StimateField {

	private static final String MODULE = "departments";
	/**
	 * Static, so all instances share one metadata object describing a combo box with a button.
	 */
	private static StimateFieldMetadata metadata = new StimateFieldMetadataBuilder()
			.id("dept").fieldName("dept")
			.editStyle(EditStyle.comboBox, EditStyle.button)
			.editable(true).module(MODULE)
			.dataType(2773).asColumnMetadata();
	/**
	 * Kept per instance so that the initial value and the prepended list entry are the same
	 * object.
	 */
	private final RecordValue allDepts = new RecordValue("0", "(Все учреждения)");

	public DepartmentStimateField() {
		super(metadata);

		setValuesRpcProxy(new RecordValuesRpcProxy() {

			@Override
			protected void doLoad(final RecordSetPageInfo pageInfo, String query,
					final AsyncCallback<RecordValue[]> callback) {
				StimateCommonRpc.Async.getFilteredRecordValueList(
						new RpcRequest(MODULE, "GetObjectValues").addParameter("ObjType", 2773),
						query, new ClientAsyncCallback<RecordValuePage>() {

							@Override
							public void success(RecordValuePage result) {
								RecordValue[] res = result.getItems();
								// Copied into an ArrayList because the list from Arrays.asList is
								// fixed-size and cannot take the insert. For example, server items
								// [A, B] become [all, A, B].
								List<RecordValue> recList = new ArrayList<RecordValue>(Arrays.asList(res));
								// Pseudo-entry for "all departments" goes first
								recList.add(0, allDepts);
								callback.onSuccess(recList.toArray(new RecordValue[0]));
							}

							@Override
							protected void failure(Throwable caught) {
								callback.onFailure(caught);
							}

						});
			}

		});

		setFinishEditOnSelect(true);
		setValue(allDepts);
		setTriggerAction(ComboBoxCell.TriggerAction.ALL);
		setEnabled(true);
		setAllowBlank(false);
		setEditable(false);
		setTypeAhead(false);
		setBorders(false);
	}

	@Override
	protected void onAttach() {
		// Turned back on at each attach because onDetach turns it off, so select-to-finish is
		// active only while the field is attached.
		setFinishEditOnSelect(true);
		super.onAttach();
	}

	@Override
	protected void onDetach() {
		setFinishEditOnSelect(false);
		super.onDetach();
	}

}
