/*
 * Sets up the Tools report settings grid with custom editors for two of its columns. The column
 * factory gets two initializers: one binds the ProgID column to programs, and one fills the
 * DataType drop-down from the server. Each initializer is applied only to columns whose field name
 * is in its own list.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.reports;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;

import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.gateway.programs.model.ProgramFieldContext;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.reports.model.ReportsGridName;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.ParamsRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.CustomColumnConfigsFactory;

/**
 * Редактор расширений и шаблонов.
 */
public class ReportToolsEditor extends ReportSettingsRecordSetView {
	
	/**
	 * Passes the Tools grid name and the report context owned by the parent screen to the settings
	 * view base.
	 */
	public ReportToolsEditor(ReportsConfigView.ReportContext reportContext) {
		super(ReportsGridName.Tools, reportContext);
	}
	
	@Override
	protected RecordSetGridColumnConfigsFactory createColumnConfigsFactory(SimpleTableMetadata metadata, 
			final StimateRuntimeContext context) {
		return new CustomColumnConfigsFactory(metadata, 
				
				new CustomColumnConfigsFactory.ProgramFieldInitializer(context, Arrays.asList("ProgID")) {
					@Override
					protected ProgramContext createEditorContext(
							StimateRuntimeContext context, ColumnMetadata columnMetadata, Record record) {
						// The new program is prepared by the reports module's GetDocInitialScript
						// call for this column, with the master's active id as ID and the row's
						// Caption as Name.
						ProgramFieldContext result = new ProgramFieldContext("reports", "GetDocInitialScript", columnMetadata.getFieldName());
						result.addParameter("ID", context.getMasterActiveId());
						result.addParameter("Name", record.getText("Caption"));
						
						return result;
					}
				},
				
				new CustomColumnConfigsFactory.ComboBoxFieldInitializer(context, Arrays.asList("DataType")) {
					@Override
					protected void doLoadComboBoxValues(
							StimateRuntimeContext context, String fieldName,
							RecordSetPageInfo pageInfo, String query,
							AsyncCallback<RecordValue[]> callback) {
						ParamsRpc.Async.getDataTypes(query, callback);
					};
				});
	}
	
}
