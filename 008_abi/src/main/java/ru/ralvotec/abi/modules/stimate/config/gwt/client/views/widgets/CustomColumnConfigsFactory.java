/*
 * Standard grid column factory that lets chosen columns get custom editors. Each created field is
 * offered to every non-null initializer, in constructor order, and each one whose match accepts
 * the column changes the field. If two initializers match the same column, the later one's values
 * proxy replaces the earlier one's. Two abstract initializers are provided. One loads drop-down
 * values through a call the subclass supplies. The other lists programs, opens the selected one,
 * or creates a new one from an empty cell.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridCellContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateFieldCell;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.DocumentsConfigRpc;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.service.ProgramsService;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.workspace.gwt.client.Application;

public class CustomColumnConfigsFactory extends RecordSetGridColumnConfigsFactory {
	
	/**
	 * match picks the columns; initializeField then changes the freshly created field for such a
	 * column.
	 */
	public static interface FieldInitializer {
		public void initializeField(ColumnMetadata columnMetadata, RecordSetField recordSetField);
		public boolean match(ColumnMetadata cm);
	}
	
	
	/**
	 * Подключает загрузку значений выпадающего списка для указанных полей.
	 */
	public static abstract class ComboBoxFieldInitializer implements FieldInitializer {

		private final List<String> cbFieldNames;
		private final StimateRuntimeContext context;

		public ComboBoxFieldInitializer(StimateRuntimeContext context, List<String> cbFieldNames) {
			this.cbFieldNames = cbFieldNames;
			this.context = context;
		}
		
		@Override
		public void initializeField(final ColumnMetadata columnMetadata, RecordSetField recordSetField) {
			recordSetField.getCell().setValuesRpcProxy(new RecordValuesRpcProxy() {
				@Override
				protected void doLoad(RecordSetPageInfo pageInfo,
						String query, AsyncCallback<RecordValue[]> callback) {
					doLoadComboBoxValues(context, columnMetadata.getFieldName(), pageInfo, query, callback);
				}
			});
			// The query cache is off, so every lookup goes back to doLoadComboBoxValues instead of
			// reusing earlier results.
			recordSetField.setUseQueryCache(false);
		}
		
		protected abstract void doLoadComboBoxValues(StimateRuntimeContext context, String fieldName,
				RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback);
		
		
		@Override
		public boolean match(ColumnMetadata cm) {
			// Exact, case-sensitive comparison with the column's field name.
			return cbFieldNames.contains(cm.getFieldName());
		}
	}
	
	/**
	 * Связывает поля с программами: выбор, открытие и создание программы.
	 */
	public static abstract class ProgramFieldInitializer implements FieldInitializer {
		
		private List<String> programFieldNames;
		private StimateRuntimeContext context;
		
		public ProgramFieldInitializer(StimateRuntimeContext context, List<String> programFieldNames) {
			this.programFieldNames = programFieldNames;
			this.context = context;
		}

		@Override
		public void initializeField(final ColumnMetadata columnMetadata,
				final RecordSetField recordSetField) {
			recordSetField.getCell().setValuesRpcProxy(new RecordValuesRpcProxy() {
				@Override
				protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
					// The field's current value is read on each load and sent as ObjRef, so the
					// list depends on what the cell holds at that moment.
					doLoadProgramComboBoxValues(columnMetadata.getFieldName(), recordSetField.getValue(), pageInfo, query, callback);
				}
			});
			
			recordSetField.getCell().setTwinTriggerClickHandler(new StimateFieldCell.TwinTriggerClickHandler() {
		        @Override
		        public void handle(Cell.Context cellContext, 
		        		RecordValue value, final Consumer<RecordValue> callback) {
		          // An empty value means creating a new program. The row record is found only when
		          // the cell lives in a grid; otherwise createEditorContext receives null.
		          if (value == null || Strings.isNullOrEmpty(value.getId())) {
		            Record r = null;
		            if (cellContext instanceof GridCellContext) {
		              r = (Record) ((GridCellContext) cellContext).getModel();
		            }
		            final ProgramContext programContext = createEditorContext(context, columnMetadata, r);
		            ProgramsService programsService = Application.getService(ProgramsService.class);
		            // The callback receives the new program's id and name, or an empty RecordValue
		            // if the dialog was closed without adding a program.
		            programsService.createProgram(programContext, newProgram -> {
		                RecordValue recordValue = null;
		                if (newProgram != null) {
		                  //программа добавлена/изменена
		                  recordValue = new RecordValue(String.valueOf(newProgram.getId()), newProgram.getName());
		                } else {
		                  //диалог был закрыт без добавления программы
		                  recordValue = new RecordValue();
		                }
		                callback.accept(recordValue);
		            });
		          } else {
		            ProgramsService programsService = Application.getService(ProgramsService.class);
		            // The id must parse as an int, otherwise Integer.parseInt throws
		            // NumberFormatException. The value is handed back unchanged.
		            programsService.openProgram(Integer.parseInt(value.getId()));
		            callback.accept(value);
		          }
		        }
		    }); 
		}

		protected abstract ProgramContext createEditorContext(StimateRuntimeContext context, ColumnMetadata columnMetadata, Record record);
		
		@Override
		public boolean match(ColumnMetadata cm) {
			// Columns with data type 14 are skipped even when their name is listed.
			return programFieldNames.contains(cm.getFieldName()) && !Objects.equals(cm.getDataType(), 14);
		}
		
		protected void doLoadProgramComboBoxValues(String fieldName, RecordValue fieldValue, final RecordSetPageInfo pageInfo,
				String query, final AsyncCallback<RecordValue[]> callback){
			RpcRequest request = new RpcRequest("programs", "GetObjectValues");
	        // With no current value, ObjRef is sent as 0.
	        request.addParameter("ObjRef", fieldValue == null ? 0 : fieldValue.getId());
	        request.addParameter("ObjType", 2001);
	        DocumentsConfigRpc.Async.getRecordValuesFromAttributes(request, query, callback);
		}
	}
	
	private final List<FieldInitializer> fieldInitializers;
	
	public CustomColumnConfigsFactory(SimpleTableMetadata metadata, FieldInitializer... fieldInitializers) {
	  // Null initializers are dropped here, so createField never calls through a null. With no
	  // arguments the list is empty and fields stay as the base factory builds them.
	  this.fieldInitializers = FluentIterable.from(fieldInitializers).filter(new Predicate<FieldInitializer>() {
      @Override
      public boolean apply(FieldInitializer input) {
        return input != null;
      }
    }).toList();
	}
	
	@Override
	public RecordSetField createField(ColumnMetadata columnMetadata) {		
		// The base factory builds the field first, and the initializers only change what it
		// produced.
		RecordSetField f = super.createField(columnMetadata);
		if (fieldInitializers != null) {
		  for (FieldInitializer fieldInitializer : fieldInitializers) {
		    if (fieldInitializer.match(columnMetadata)) {
		      fieldInitializer.initializeField(columnMetadata, f);
		    }
		  }
		}
		return f;
	}

}
