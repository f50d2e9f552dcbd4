/*
 * Shows the payroll calculation rows for the context's year, month, section and active rendering
 * in an editable grid. The constructor fetches table metadata asynchronously, and createGrid then
 * builds the grid once that metadata arrives. Row state drives cell styles, which cells can be
 * edited, which rows can be deleted, and the fix/unfix toggle action. The flags are IsFixed,
 * CanModify and BaseDoc, plus the numeric record id. Ids from -100 to -1 form a special band
 * throughout. The requestBuilder and recordSetControl fields stay null until createGrid runs, so
 * reloadGrid and the action handlers depend on that callback having completed.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Menu;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.ColumnAmountStatusBarMessageSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.CalculationRequestBuilder;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.PayrollContext;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.StimateClientSecurity;

public class CalculationCurrentMonthView extends VerticalLayoutContainer {

	/**
	 * Both icons are resolved once per class load; updateActions swaps between them depending on
	 * whether the selected row is fixed.
	 */
	private static final ImageResource FIX_ICON = StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("3"));
	private static final ImageResource UNFIX_ICON = StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("1"));

	private static final String silverColor = "#DDDDDD";
	private static final String greyColor = "#767676";
	private static final String greenColor = "#00a800";

    /**
     * Key under which the fix toggle is registered in the actions list, looked up again by the
     * menu and by updateActions.
     */
    private static final String ACTION_FIX = "actionFix";
    private static final String FIX_TEXT = "Установка фиксации";
    private static final String UNFIX_TEXT = "Снять фиксацию";
    private static final String FIX_TEXT_DEFAULT = "Установка фиксации";

    private final PayrollContext context;
    private final String siteItemId;
	private RecordSetContext<SimpleTableMetadata> recordSetContext;
	private CalculationRequestBuilder requestBuilder;
	private RecordSetControl recordSetControl;
	private GridRecordSetView2 gridView;

    public CalculationCurrentMonthView(PayrollContext context, String siteItemId) {
        this.context = context;
        this.siteItemId = siteItemId;
		// Request parameters for the metadata call; AutoCalc and Values are always sent as "1".
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Year", context.getYear());
		params.put("Month", context.getMonth());
		params.put("SectionID", context.getSectionId());
		params.put("AutoCalc", "1");
		params.put("Values", "1");
		params.put("RenderingID", context.getActiveId());
		SalaryRpc.Async.getCalculationTableMetadata(params, new ClientAsyncCallback<SimpleTableMetadata>() {
			@Override
			protected void success(SimpleTableMetadata result) {
				createGrid(result);
			}
		});
		// The metadata call is asynchronous, so masking after issuing it still happens before
		// createGrid can run.
		Mask.mask(this, "Загрузка...");
	}

	private void createGrid(final SimpleTableMetadata metadata) {
        // Column factory that attaches field-specific value loaders to Day, Number, Source and
        // PayTypeCode; every other column keeps the default field.
        RecordSetGridColumnConfigsFactory columnConfigsFactory = new RecordSetGridColumnConfigsFactory() {
			@Override
			public RecordSetField createField(final ColumnMetadata columnMetadata) {
				RecordSetField field = super.createField(columnMetadata);
				if ("Day".equals(columnMetadata.getFieldName())) {
					field.setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
							// The Day list uses the editor's configured module and the context's
							// active rendering id.
							RpcRequest request = new RpcRequest(columnMetadata.getEditor().getEditorConfig().getModule(), "GetRangeList");
							request.addParameter("Year", context.getYear()).addParameter("Month", context.getMonth())
									.addParameter("RenderingID", context.getActiveId())
									.addParameter("ObjType", columnMetadata.getEditor().getEditorConfig().getObjType());
							StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(request, "Items",
									callback);
						}

					});
				} else if ("Number".equals(columnMetadata.getFieldName())) {
					field.setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, String query,
								AsyncCallback<RecordValue[]> callback) {
							RpcRequest request = new RpcRequest(columnMetadata.getEditor().getEditorConfig().getModule(),
									"GetRangeList");
							// Unlike Day, this reads RenderingID and Day from the row being
							// edited, so the choices depend on that row's ObjRef and chosen day.
							Record record = field.getCell().getRecord();
							request.addParameter("Year", context.getYear()).addParameter("Month", context.getMonth())
									.addParameter("RenderingID", record.getId("ObjRef"))
									.addParameter("ObjType", columnMetadata.getEditor().getEditorConfig().getObjType())
									.addParameter("Day", record.getId("Day"));
							StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(request, "Items",
									callback);
						}
					});
					// The dialog object reference is the row's Range, or "0" when no row is bound
					// to the cell.
					field.getCell().setObjRefProviderForDialog(() -> {
						Record record = field.getCell().getRecord();
						return record != null ? record.getId("Range") : "0";
					});
				} else if ("Source".equals(columnMetadata.getFieldName())) {
					field.getCell().setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
							// Source choices depend on the current row's Range; NotNull is always
							// "1".
							RpcRequest request = new RpcRequest("ABLUtils", "GetRangeSourceList")
									.addParameter("Range", field.getCell().getRecord().getId("Range"))
									.addParameter("NotNull", "1");
							StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(request, "Items", callback);
						}
					});
				} else if ("PayTypeCode".equals(columnMetadata.getFieldName())) {
					field.getCell().setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, String query,
								AsyncCallback<RecordValue[]> callback) {
							// ObjRef is the id of the field's current value, or null when the
							// field is empty.
							RecordValue value = field.getValue();
							RpcRequest request = new RpcRequest("paytypes", "GetObjectValues")
									.addParameter("ObjType", context.getCategory())
									.addParameter("ObjRef", value != null ? value.getId() : null);
							StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(request, "Items",
									callback);
						}
					});
					// Before the editor opens, its object type is overwritten with the context
					// category, and the callback then completes with no data.
					field.getCell().setDemandParamsProvider((column, callback) -> {
						column.getEditor().getEditorConfig().setObjType(context.getCategory());
						callback.onSuccess(null);
					});
				}
				return field;
			}
		};
		recordSetContext = new RecordSetContext<SimpleTableMetadata>(metadata);
		// The decorator checks rules in order, and the first match wins. A fixed row gets a silver
		// background, even if it is also non-modifiable. A row whose CanModify is not "1" gets
		// grey text. A row with an id from -100 to -1 gets green text, so id "-5" turns green
		// while "-150" or a non-numeric id (parsed as 0) does not. The PayTypeCode column and a
		// null column skip all three rules.
		recordSetContext.setAddIdToSaveRequest(true);
		recordSetContext.setCellDecorator(new RecordCellDecorator() {

			@Override
			public String getCellStyle(Record record, ColumnMetadata columnMetadata, BaseTableMetadata<?> tableMetadata) {
				if (columnMetadata != null && !"PayTypeCode".equals(columnMetadata.getFieldName())) {
					if ("1".equals(record.getId("IsFixed"))) {
						return StyleUtils.injectBackgroundColorStyle(silverColor) + " ";
					} else
					if (!"1".equals(record.getId("CanModify"))) {
						return StyleUtils
								.injectColorStyle(greyColor) + " ";
					} else
					if ((Util.parseInt(record.getRecordId(), 0) <= -1 && Util.parseInt(record.getRecordId(), 0) >= -100)) {
						return StyleUtils.injectColorStyle(greenColor) + " ";
					}
				}

				return super.getCellStyle(record, columnMetadata, tableMetadata);
			}
		});
		// Each row shows at most one extra icon, taken from its Image attribute; a null or empty
		// value yields no icons.
		recordSetContext.setExternalIconProvider((record) -> {
			String img = record.getId("Image");
			if (Strings.isNullOrEmpty(img))
				return new String[] {};
			return new String[] { img };
		});
		recordSetContext.setEditCellChecker((record, columnMetadata) -> {
			String fieldname = columnMetadata.getFieldName();
			boolean canEdit = true;
			// GroupCode is editable only when the user has update permission on the row; without
			// it, the general rules in the else branch apply.
			if ("GroupCode".equals(fieldname)
					&& StimateClientSecurity.hasUpdatePermission(metadata.getObjType(), record.getRecordId())) {
				canEdit = true;
			} else if ("Params".equals(fieldname) && !"BaseDoc".equals(fieldname)) {
				canEdit = true;
			} else {
				// Rows with id 0 or a non-numeric id skip the CanModify check. Every other row
				// must have CanModify "1".
				if (Util.parseInt(record.getRecordId(), 0) != 0) {
					canEdit = "1".equals(record.getId("CanModify"));
				}
				if (canEdit) {
					// The row must also be unfixed, have BaseDoc 0 and have an id outside
					// -100..-1. For example, an unfixed row with id "-50" is read-only, while
					// "-150" and "7" can pass.
					canEdit = !"1".equals(record.getId("IsFixed")) && Util.parseInt(record.getId("BaseDoc"), 0) == 0
							&& ((Util.parseInt(record.getRecordId(), 0) > -1)
									|| (Util.parseInt(record.getRecordId(), 0) < -100));
				}
			}
			return canEdit;
		});
		requestBuilder = new CalculationRequestBuilder(context);
		// Deletion is allowed only if every selected row qualifies, so an empty list returns true.
		// A row qualifies if it is unfixed with BaseDoc 0, or if its id lies in -100..-1. A fixed
		// row with id -5 can be deleted; a fixed row with id 12 blocks the whole deletion.
		recordSetControl = new RecordSetControl(requestBuilder, recordSetContext) {
			@Override
			public boolean canDeleteRecords(List<Record> records) {
				for (Record r : records) {
					if (!((!"1".equals(r.getId("IsFixed")) && Util.parseInt(r.getId("BaseDoc"), 0) == 0)
							|| (Util.parseInt(r.getRecordId(), 0) <= -1 && Util.parseInt(r.getRecordId(), 0) >= -100))) {
						return false;
					}
				}
				return true;
			}
		};
		// The status bar total of the Amount column, formatted as money, is wired up only when a
		// site item id was supplied.
		if (!Strings.isNullOrEmpty(siteItemId)) {
            ColumnAmountStatusBarMessageSupport statusMessageSupport = new ColumnAmountStatusBarMessageSupport(siteItemId, recordSetControl);
            statusMessageSupport.addAmount("Сумма", "Amount", StimateFormats.MONEY_FORMAT);
        }

        // The actions must exist before the menu is built, because createMenu takes them from
        // recordSetContext.
        recordSetContext.setActions(createActions());
        recordSetContext.setActionsUpdater(this::updateActions);
        recordSetContext.setMenu(createMenu(recordSetContext.getActions()));
		new RecordSetGridViewActionsSupport(recordSetControl);
		// The view is built from the control's loader and then handed back to the control. The
		// control relies on it through getSelectedItem and reload.
		gridView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, columnConfigsFactory);
		recordSetControl.setView(gridView);
		add(gridView, new VerticalLayoutData(1, 1));
		forceLayout();
	}

	public void reloadGrid() {
		Mask.unmask(this);
		// The server-side values are reset first, and the grid reloads only if that request
		// succeeds; on failure the grid keeps its rows.
		TableRpc.Async.sendCommand(requestBuilder.createResetValuesRequest(), new BaseAsyncCallback<Void>() {
			@Override
			protected void success(Void result) {
				recordSetControl.reload();
			}
		});
	}

    private ActionsList createActions() {
        return ActionsBuilder.create()
                .action(ACTION_FIX, (Runnable) () -> {
                    Record model = recordSetControl.getSelectedItem();
                    RecordValue newValue = new RecordValue(null, !Objects.equals("1", model.getId("IsFixed")) ? "1" : "");
                    recordSetControl.addChangeAndSave(model, "IsFixed", newValue);
                }).icon(FIX_ICON)
                .buildActionsList();
    }

    private Menu createMenu(ActionsList actions) {
        return UI.menu(actions)
                .action(ACTION_FIX)
                .build();
    }

    /**
     * Runs when the context refreshes actions. It sets the hint and icon from the selected row's
     * IsFixed and enables the toggle only for an editable context with a selection.
     */
    private void updateActions(ActionsList actions) {
        Record active = recordSetControl.getSelectedItem();
        boolean notNull = active != null;

        if (notNull) {
            boolean unfixed = !Objects.equals("1", active.getId("IsFixed"));
            actions.get(ACTION_FIX).setHint(unfixed ? FIX_TEXT : UNFIX_TEXT);
            actions.get(ACTION_FIX).setIcon(unfixed ? FIX_ICON : UNFIX_ICON);

        } else {
            actions.get(ACTION_FIX).setHint(FIX_TEXT_DEFAULT);
            // With no selection the icon is cleared and the hint reverts to the default text.
            actions.get(ACTION_FIX).setIcon(null);
        }

        actions.get(ACTION_FIX).setEnabled(recordSetContext.isEditable() && notNull);
    }

}
