/*
 * Dialog that creates a new object by name and returns it as a selection. The name field's
 * validation switches the OK button on and off. When the parameters name groups, a group tree also
 * appears so the user can choose where the object goes. On confirm, getSelection sends
 * CreateObject with the editor's module and object type, the chosen group and the name. It then
 * turns the returned id and the sent name into a RecordValue.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.FormPanel;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.form.validator.EmptyValidator;

import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialogAsync;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ProbableValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.BaseObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;

public class InsertNewRecordDialog extends AbiSelectDialogAsync<RecordValue> {
	private final ProbableValue.InsertDialogParams params;
	private final StimateFieldMetadata fieldMetadata;

	/**
	 * Localised texts for the dialog; the default messages apply where no translation is provided.
	 */
	public interface I18n extends Messages {
		I18n MESSAGES = GWT.create(I18n.class);

		@DefaultMessage("Создать новый  объект")
		String windowHeader();
		@DefaultMessage("Наименование объекта")
		String parameterLabel();
	}

	private final VerticalLayoutContainer container = new VerticalLayoutContainer();
	private final TextField textField = new TextField();
	private final FieldLabel fieldLabel = new FieldLabel(textField);
	private GroupsContext groupsContext;
	private ObjectGroupsPanel groupsPanel;

	public InsertNewRecordDialog(ProbableValue.InsertDialogParams insertDialogParams,
			StimateFieldMetadata fieldMetadata) {
		this.params = insertDialogParams;
		this.fieldMetadata = fieldMetadata;

		// With auto-validation and the empty validator, OK is disabled while the name is empty and
		// enabled once it is valid.
		textField.addValidator(new EmptyValidator<String>());
		textField.addValidHandler(e -> setEnabledOkButton(true));
		textField.addInvalidHandler(e -> setEnabledOkButton(false));
		textField.setAutoValidate(true);

		fieldLabel.setText(params.getLabel() != null ? params.getLabel() : I18n.MESSAGES.parameterLabel());
		fieldLabel.setLabelAlign(FormPanel.LabelAlign.TOP);

		if (params.getText() != null) {
			textField.setValue(params.getText(), true, true);
		}

		ProbableValue.Groups groups = params.getGroups();
		if (groups != null) {
			// The context starts with active id "-1" and is shared with the groups panel and its
			// RPC. getSelection later reads the chosen group from it.
			groupsContext = new GroupsContext("-1", groups.getObjType());
			groupsPanel = new ObjectGroupsPanel(groupsContext,
					new BaseObjectGroupsPanelRpc(groups.getModule(), groupsContext));
			groupsPanel.setHeadingText("Выберите группу, в которую будет добавлен объект");
			groupsPanel.setCollapsible(false);
			groupsPanel.loadObjectGroups(null, groups.getObjRef());
		}

		// Width 1 and height -1 give the label the full width at its own height, and data (1, 1)
		// gives the groups panel the remaining height.
		container.add(fieldLabel, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		if (groupsPanel != null)
			container.add(groupsPanel, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		setFocusWidget(textField);
		add(container);

		setHeadingText(I18n.MESSAGES.windowHeader());
		// The dialog is taller only when the groups panel is present.
		setPixelSize(600, groupsPanel != null ? 500 : 110);
		setClosable(true);
	}

	@Override
	protected void getSelection(final AsyncCallback<RecordValue> callback) {
		RpcRequest rpcRequest = new RpcRequest(fieldMetadata.getEditor().getEditorConfig().getModule(), "CreateObject");
		rpcRequest.addParameter("ObjType", fieldMetadata.getEditor().getEditorConfig().getObjType());
		// Without groups the object goes to group "0".
		rpcRequest.addParameter("GroupID", groupsContext != null ? groupsContext.getActiveId() : "0");
		// The name is captured before the call, so the returned RecordValue holds exactly what was
		// sent even if the field changes meanwhile.
		final String sendedName = textField.getValue();
		rpcRequest.addParameter("Name", sendedName);
		StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("Result", rpcRequest,
				new ClientAsyncCallback<String>(this) {
					@Override
					protected void success(String result) {
						// The server's Result attribute becomes the record id, and the sent name
						// becomes its text.
						callback.onSuccess(new RecordValue(result, sendedName));
					}

					@Override
					protected void failure(Throwable caught) {
						// The base failure handling runs first, and then the caller's callback
						// also receives the error.
						super.failure(caught);
						callback.onFailure(caught);
					}
				});
	}
}
