/*
 * Shows the audit tracking options in a 300 by 400 dialog holding an AuditParamsWidget, and in
 * getSelection sends the widget's parameters to the server as a SetAuditOptions command of the
 * audit module.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.widgets;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialogAsync;
import ru.ralvotec.abi.gateway.admin.model.AuditOptions;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.common.shared.util.Lists;

class AuditParamsDialog extends AbiSelectDialogAsync<Void> {

	private AuditParamsWidget auditParamsWidget;

	AuditParamsDialog(AuditOptions result) {
		super(true);
		setHeadingText(I18n.MESSAGES.header());
		setHeight(400);
		setWidth(300);
		add(auditParamsWidget = new AuditParamsWidget(result));
	}

	public interface I18n extends Messages {
		@DefaultMessage("Параметры отслеживания")
		String header();
		I18n MESSAGES = GWT.create(I18n.class);
	}

	@Override
	protected void getSelection(AsyncCallback<Void> callback) {
		final RpcRequest request = new RpcRequest("audit", "SetAuditOptions");
		Lists.forEach(auditParamsWidget.getParams().entrySet(),
				(e) -> { request.addParameter(e.getKey(), e.getValue()); } );
		// The dialog's callback goes straight to the command, so its outcome is the server's
		// reply; getParams needs the widget to have been rendered, because its list views are made
		// in asWidget.
		StimateCommonRpc.Async.sendCommand(request, callback);
	}

}
