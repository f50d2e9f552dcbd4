/*
 * Shows an editable grid of records whose column metadata is fetched asynchronously when the view
 * is built, and serves as the content of a selection dialog. Until the metadata arrives,
 * recordSetControl is null. A record id requested before then is kept in selectAfterLoad and
 * applied once the grid exists. The selection handlers are wired by createSelectableView or by
 * onMetadataLoaded, whichever runs second, since each checks whether the other object already
 * exists. Two columns are customised: DayMask gets a mask dialog, and Color gets a color dialog
 * plus conversion between stored color numbers and displayed names.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.PropertyEditor;

import java.text.ParseException;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColorUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.ColorView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.SelectRecordValueDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.ValidatingSelectableView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.common.shared.util.SafeUtils;

public class WorkScheduleDeviationView extends CompositeLayout implements SelectableView.IsSelectableView {

	private static final String DAY_MASK_FIELD_NAME = "DayMask";
	private static final String COLOR_FIELD_NAME = "Color";
	private final VerticalLayoutContainer container = new VerticalLayoutContainer();
	private String sectionId;
	private RecordSetContext<SimpleTableMetadata> recordSetContext;
	private RpcRequestBuilder requestBuilder;
	
	private RecordSetControl recordSetControl;
	private GridRecordSetView2 gridView;
	private ValidatingSelectableView selectableView;
	private String selectAfterLoad;
	

	public WorkScheduleDeviationView(String sectionId) {
		this.sectionId = sectionId;
		initWidget(container);
		SalaryRpc.Async.getWorkScheduleDeviationGridMetadata(new BaseAsyncCallback<SimpleTableMetadata>(container) {

			@Override
			protected void success(SimpleTableMetadata result) {
				onMetadataLoaded(result);
				
			}
			
		});
	}

	@Override
	public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
		// Runs before the selectable view exists; if the grid is not loaded yet, setValue only
		// records the id.
		setValue(dialogMetadata.asString("ObjRef"));
		selectableView= new ValidatingSelectableView() {
			
			@Override
			public Widget asWidget() {
				return WorkScheduleDeviationView.this.asWidget();
			}
			
			@Override
			public RefBookSelectDialog.SelectionResult getSelection() {
				return new RefBookSelectDialog.SelectionResult(getAsRecordValue());
			}

			@Override
			public Size getSize() {
				// Fixed dialog size reported to the hosting selection dialog.
				return new Size(800, 600);
			}
		};
		if (recordSetControl!=null) {
			selectableView.initSelectionChangeHandlers(recordSetControl);
		}
		return selectableView;
	}

	/**
	 * Returns null when the grid is not loaded or nothing is selected. Otherwise the display text
	 * is the record title, or the "Name" field when the title is null or empty.
	 */
	protected RecordValue getAsRecordValue() {
		Record record = recordSetControl != null ? recordSetControl.getSelectedItem() : null;
		return record!=null? new RecordValue(record.getRecordId(), !Strings.isNullOrEmpty(record.getTitle())? record.getTitle(): record.getText("Name")): null;
	}

	private void setValue(String recordId) {
		if (recordSetControl!=null) {
			recordSetControl.selectById(recordId);
		} else {
			selectAfterLoad = recordId;
		}
		
	}


	private void onMetadataLoaded(SimpleTableMetadata tableMetadata) {
		recordSetContext = new RecordSetContext<>(tableMetadata);
		// Auto-save is switched on for this context.
		recordSetContext.setAutoSave(true);
		requestBuilder = new RpcRequestBuilder("tables", "HandleTable") {
			@Override
			public RpcRequest addCommonParameters(RpcRequest request) {
				// Every request made through this builder is sent to the "tables"/"HandleTable"
				// handler and carries this view's object type and section id.
				return super.addCommonParameters(request).addParameter("ObjType", tableMetadata.getObjType()).addParameter("SectionID", sectionId);
			}
		};
		recordSetControl = new RecordSetControl(requestBuilder, recordSetContext);
		new RecordSetGridViewActionsSupport(recordSetControl);
		gridView = new GridRecordSetView2(recordSetControl.getStimateLoader(),recordSetContext, createColumnConfigsFactory());
		gridView.setBorders(true);
		recordSetControl.setView(gridView);
		if (selectableView!=null) {
			selectableView.initSelectionChangeHandlers(recordSetControl); 
		}
		// Applies a selection that was requested before the metadata arrived.
		recordSetControl.selectById(selectAfterLoad);
		container.add(gridView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		// The grid is added after construction, so the container is laid out again to size it.
		forceLayout();
	}

	private RecordSetGridColumnConfigsFactory createColumnConfigsFactory() {
		return new RecordSetGridColumnConfigsFactory() {
			@Override
			public RecordSetField createField(ColumnMetadata metadata) {
				RecordSetField field = super.createField(metadata);
				if (DAY_MASK_FIELD_NAME.equals(metadata.getFieldName())) {
					field.getCell().setCustomDialog(new DayTypesMaskDialog());
				} else if (COLOR_FIELD_NAME.equals(metadata.getFieldName())) {
					field.getCell().setCustomDialog(new SelectRecordValueDialog(ColorView::new, "Выбор цвета", 300, 150));
					// Converts between the stored numeric color id and the text shown in the
					// editor.
					field.setPropertyEditor(new PropertyEditor<RecordValue>() {
						
						@Override
						public String render(RecordValue value) {
							return convertColor(value).getText();
						}
						
						@Override
						public RecordValue parse(CharSequence text) throws ParseException {
							// Text is read first as a known color name, then as an HTML color. If
							// both fail, it falls back to color 0, so parse never throws for bad
							// input. The id and the text of the result are both the number written
							// as a string.
							Integer delphiColor = ColorUtils.getDelphiColorByName(text.toString());
							if (delphiColor==null) {
								try {
									delphiColor = ColorUtils.htmlColorToDelphiColor(text.toString());
								} catch (IllegalArgumentException e) {
									delphiColor = 0;
								}
							}
							String sColor = SafeUtils.toString(delphiColor);
							return new RecordValue(sColor, sColor);
						}
					});
				}
				return field;
			}
			@Override
			public RecordSetGridCell createRenderingCell(ColumnMetadata metadata) {
				if (COLOR_FIELD_NAME.equals(metadata.getFieldName())) {
					return new RecordSetGridCell(metadata) {
						@Override
						public void render(Cell.Context context, RecordValue value, SafeHtmlBuilder sb) {
							// Cells show the color name or HTML form in place of the raw number.
							super.render(context, convertColor(value), sb);
						}
					};
				} else return super.createRenderingCell(metadata);
			}

			// Keeps the stored id and replaces only the text. A known name is used when there is
			// one, otherwise the HTML color form of the number.
			final RecordValue convertColor(RecordValue value) {
				String id = value.getId();
				int delphiColor = SafeUtils.toInteger(id);
				String colorName = ColorUtils.getDelphiColorName(delphiColor);
				if (Strings.isNullOrEmpty(colorName)) {
					colorName = ColorUtils.delphiColorToHtmlColor(delphiColor);
				}
				return new RecordValue(id, colorName);
			}
		};
	}

}
