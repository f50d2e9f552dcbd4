/*
 * Builds the audit filter panel on the AuditFilter path, backed by AuditFilterPanelPropertiesGrid,
 * and adds a toolbar button that fetches the current audit options and opens AuditParamsDialog
 * with them. Applying the filter first sends the grid's collected search criteria to the server as
 * an ApplyAuditParams command of the audit module. Only when that succeeds does it hand over to
 * the base panel's own applyFilter.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.widgets;

import com.sencha.gxt.cell.core.client.ButtonCell;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.admin.model.AuditOptions;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.resources.AuditResources;
import ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.rpc.AdminRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.BaseStimateFilterPanel;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SimpleStimateFilterPanel;
import ru.ralvotec.common.shared.util.Lists;

public class AuditFilterPanel extends BaseStimateFilterPanel<StimateFieldProperty> {

	public AuditFilterPanel(ParamMetadata[] params, SimpleStimateFilterPanel.FilterHandler handler) {
		// PATH is static, so it is already set when it is passed to super here, even though it is
		// declared below the constructor.
		super(handler, PATH, new AuditFilterPanelPropertiesGrid(PATH, params), true);

		// добавляем кнопку для работы с параметрами отслеживания
		TextButton button = new TextButton("", AuditResources.INSTANCE.settings());
		button.setToolTip(AuditParamsDialog.I18n.MESSAGES.header());
		button.setIconAlign(ButtonCell.IconAlign.LEFT);
		// обрабатываем нажатие кнопки - вызываем диалог для настройки параметров отслеживания событий аудита
		button.addSelectHandler(new SelectEvent.SelectHandler() {

			@Override
			public void onSelect(SelectEvent event) {
				// Options are requested anew on every click, and the dialog is created only inside
				// success, once they arrive.
				AdminRpc.Async.getAuditOptions(new BaseAsyncCallback<AuditOptions>() {

					@Override
					protected void success(AuditOptions result) {
						(new AuditParamsDialog(result)).show();
					}

				});
			}

		});
		getButtonsPanel().add(new SeparatorToolItem());
		getButtonsPanel().add(button);
	}

	public static final String PATH = "AuditFilter";

	@Override
	public void applyFilter() {
		final RpcRequest request = new RpcRequest("audit", "ApplyAuditParams");
		// Every criterion becomes a request parameter under its field name, including fields still
		// null; the cast expects propertiesGrid to be the grid built in the constructor.
		Lists.forEach(((AuditFilterPanelPropertiesGrid)propertiesGrid).getSearchCriteria().entrySet(),
				(e) -> { request.addParameter(e.getKey(), e.getValue()); } );
		// The base panel's applyFilter runs only inside success, after the server has taken the
		// parameters; a failed command leaves it uncalled.
		StimateCommonRpc.Async.sendCommand(request, new BaseAsyncCallback<Void>() {
			@Override
			protected void success(Void result) { AuditFilterPanel.super.applyFilter(); }
		});
	}
}
