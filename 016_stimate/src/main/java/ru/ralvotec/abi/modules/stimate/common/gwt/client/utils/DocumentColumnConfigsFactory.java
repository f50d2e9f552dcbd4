/*
 * Column factory for document grids. Its cells load hint text from the documents service, and for
 * editable reference columns a click sends an edit request and then refreshes the current record.
 * Fields are built with the document context. The context and the record control are fixed at
 * construction and captured by every cell this factory creates.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.DocumentField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.ClickableCellWithToolTip;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.DocumentColumnToolTipLoadConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;

public class DocumentColumnConfigsFactory extends RecordSetGridColumnConfigsFactory {
	
	private final DocumentContext documentContext;
	
	/**
	 * May be null; a click then still sends the edit request but skips the refresh.
	 */
	private final RecordSetControl recordSetControl;
	
	public DocumentColumnConfigsFactory(
			final DocumentContext documentContext,
			final RecordSetControl recordSetControl){
		this.documentContext = documentContext;
		this.recordSetControl = recordSetControl;
	}
	
	@Override
	public RecordSetGridCell createRenderingCell(ColumnMetadata metadata) {
		return new RecordSetGridCell( metadata ) {
			@Override
			protected DocumentColumnToolTipLoadConfig createToolTipLoaderConfig(
					 Cell.Context context,
					 Element parent,
					 RecordValue value){
				// The config carries the row's record id and this column's id, which loadTooltip
				// later passes to the service.
				return new DocumentColumnToolTipLoadConfig(this, getRecord(context).getRecordId(), metadata.getId());
			}
			
			@Override
			protected boolean hasTooltip() {
				// Tooltips are offered only for columns flagged to show a hint.
				return metadata.isOnHint();
			}
			
			@Override
			protected void loadTooltip(ClickableCellWithToolTip.CellToolTipLoaderConfig loadConfig, AsyncCallback<String> callback) {
				// Only configs built by this cell go to the documents service; any other config
				// uses the default loading.
				if( loadConfig instanceof DocumentColumnToolTipLoadConfig ){
					final DocumentColumnToolTipLoadConfig cfg = (DocumentColumnToolTipLoadConfig) loadConfig;
					DocumentsService.Async.getColumnHint(documentContext.getDocCfgId(), cfg.getDocId(), cfg.getId(), callback);
				} else {
					super.loadTooltip(loadConfig, callback);
				}
			}
			
			@Override
			protected void onClick(Cell.Context context, Element parent, RecordValue value, NativeEvent event, ValueUpdater<RecordValue> valueUpdater) {
				// The click sends an edit only when the column is editable and a reference and the
				// cell holds non-empty text. In every other case the default click handling runs.
				if( metadata.isOnEdit() && metadata.isReference() && value != null && !Strings.isNullOrEmpty(value.getText()) ){
					DocumentsService.Async.editColumnField(metadata.getId(), documentContext.getDocCfgId(), getRecord(context).getRecordId(), null, "1", new StimateAsyncResponseCallback<Void>() {
						@Override
						protected void success(StimateAsyncResponse<Void> result) {
							// The refresh runs only after the service reports success.
							if(recordSetControl != null){
								recordSetControl.refreshRecord();
							}
						}
					});
				} else {
					super.onClick(context, parent, value, event, valueUpdater);
				}
			}
			
		};
	}
	
	@Override
	public DocumentField createField( ColumnMetadata columnMetadata ) {
		return new DocumentField( columnMetadata, documentContext );
	}
	

}
