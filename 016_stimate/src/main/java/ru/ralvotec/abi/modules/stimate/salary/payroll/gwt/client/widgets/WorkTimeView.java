/*
 * Shows a section's work-time records as a tree grid, with a fixed-width panel on the right that
 * edits the selected record. The constructor requests the table metadata asynchronously and shows
 * an empty placeholder until it arrives. createGrid then builds the record-set context, the
 * request builder, the control, the actions and the grid. Edits made in the right panel are saved
 * through recordSetControl, and each change of selection reloads that panel. A record id requested
 * before the grid exists is held in selectAfterLoad and applied once the grid is built.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.HashMap;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.ValidatingSelectableView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;

public class WorkTimeView extends CompositeLayout implements SelectableView.IsSelectableView {

	/**
	 * Module name used by both the HandleTable requests and the RestoreTimeCfg request.
	 */
	private static final String MODULE = "tables";
	/**
	 * Shared key of the restore action; createActions, createMenu and updateActions must all use
	 * this same key.
	 */
	private static final String RESTORE_ACTION = "restoreAction";
	
	private static final String RESTORE_ACTION_TEXT = "Восстановить из конфигурации";
	
	private final AbiBorderLayoutContainer container = new AbiBorderLayoutContainer();
	private final WorkTimeRightPanel rightPanel = new WorkTimeRightPanel();
	
	private final String sectionId;
	/**
	 * Null until the metadata callback runs; createGrid and the restore action read it after that.
	 */
	private SimpleTableMetadata tableMetadata;
	private String selectAfterLoad;
	private ValidatingSelectableView selectableView;

	/**
	 * Null until createGrid runs, which is why setValue, getAsRecordValue and createSelectableView
	 * check it first.
	 */
	private RecordSetControl recordSetControl;
	private RecordSetContext<SimpleTableMetadata> recordSetContext;
	private GridRecordSetView2 gridView;
	private RpcRequestBuilder requestBuilder;
	
	public WorkTimeView(String sectionId){
		this.sectionId = sectionId;
		// Collects the changed values into a map keyed by field name, so a field that appears
		// twice keeps its last value, and saves them all against the current selection.
		rightPanel.addValueChangeHandler(e -> {
			HashMap<String, RecordValue> changes = new HashMap<>();
			for(WorkTimeRightPanel.FullRecordValue frv : e.getValue()){
				changes.put(frv.getFieldName(), frv.getValue());
			}
			recordSetControl.addChangesAndSave(recordSetControl.getSelectedItem(), changes);
		});
		
		// A fixed 250-pixel east region that can neither collapse nor float.
		BorderLayoutContainer.BorderLayoutData rpLayoutData = new BorderLayoutContainer.BorderLayoutData(250);
		rpLayoutData.setCollapsible(false);
		rpLayoutData.setFloatable(false);
		container.setEastWidget(rightPanel, rpLayoutData);
		// Placeholder centre widget until the asynchronous metadata arrives; createGrid replaces
		// it with the grid.
		container.setCenterWidget(new VerticalLayoutContainer(), new MarginData(0, 0, 1, 0));
		
		// The success callback stores the metadata before calling createGrid, because createGrid
		// and the request builder read tableMetadata.
		SalaryRpc.Async.getWorkTimeTableMetadata(this.sectionId, new ClientAsyncCallback<SimpleTableMetadata>() {
			protected void success(SimpleTableMetadata result) {
				tableMetadata = result;
				createGrid();
			}
		});
		// GWT RPC callbacks are asynchronous, so this runs before createGrid and the placeholder
		// is what first gets wrapped.
		initWidget(container);
	}
	
	@Override
	public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
		// Preselects the record named by "ObjRef"; if the grid is not built yet, setValue defers
		// the id to createGrid.
		setValue(dialogMetadata.asString("ObjRef"));
		// Delegates the widget and the selection to this view and asks for an 800 by 600 size.
		selectableView = new ValidatingSelectableView() {
			@Override
			public Widget asWidget() {
				return WorkTimeView.this.asWidget();
			}

			@Override
			public RefBookSelectDialog.SelectionResult getSelection() {
				return new RefBookSelectDialog.SelectionResult(WorkTimeView.this.getAsRecordValue());
			}

			@Override
			public Size getSize() {
				return new Size(800, 600);
			}
			
		};
		// When the grid does not exist yet, createGrid wires the handlers once it has built the
		// control.
		if(recordSetControl != null){
			selectableView.initSelectionChangeHandlers(recordSetControl);
		}
		return selectableView;
	}
	
	/**
	 * Returns null when there is no control or no selection; otherwise it labels the record with
	 * its title, or with its "FullName" text when the title is null or empty. For example, a title
	 * of "" and a FullName of "A" give a value labelled "A".
	 */
	public RecordValue getAsRecordValue(){
		Record i = recordSetControl != null ? recordSetControl.getSelectedItem() : null;
		return i != null ? new RecordValue(i.getRecordId(), !Strings.isNullOrEmpty(i.getTitle()) ? i.getTitle() : i.getText("FullName")) : null;
	}
	
	/**
	 * Before the grid is built only the latest id is kept, and createGrid applies it once.
	 */
	public void setValue(String recordId){
		if(recordSetControl != null){
			recordSetControl.selectById(recordId);
		} else {
			selectAfterLoad = recordId;
		}
	}
	
	/**
	 * Builds the single restore action; it sends RestoreTimeCfg with the record ID, ObjType and
	 * SectionID, then refreshes only that record at its index.
	 */
	@SuppressWarnings("unchecked")
	protected ActionsList createActions() {
		return ActionsBuilder.create()
			.action(RESTORE_ACTION, new Runnable(){
				@Override
				public void run() {
					// updateActions enables this action only when a selected record has a UserID,
					// so r is expected to be non-null here.
					final Record r = recordSetControl.getSelectedItem();
					recordSetControl.executeAndRefresh("Восстановление данных...", 
							new RpcRequest(MODULE, "RestoreTimeCfg")
								.addParameter("ID", r.getRecordId())
								.addParameter("ObjType", tableMetadata.getObjType())
								.addParameter("SectionID", sectionId),
							requestBuilder.creareRefreshRecordRequest(r.getRecordId(), r.getIndex())
					);
				}
			})
			.hint(RESTORE_ACTION_TEXT)
			.buildActionsList();
	}
	
	/**
	 * The context menu holds only the restore action.
	 */
	@SuppressWarnings("unchecked")
	protected Menu createMenu(ActionsList actions) {
		return UI.menu(actions)
				.action(RESTORE_ACTION).build();
	}
	
	/**
	 * Called by the context as its actions updater; restore is enabled only when a record is
	 * selected and its "UserID" id is non-null.
	 */
	protected void updateActions(ActionsList actions) {
		Record active = recordSetControl.getSelectedItem();
		boolean canRestore = false;
		boolean notNull = active != null;
		if(notNull){
			String userId = active.getId("UserID");
			canRestore = userId != null;
		}
		actions.get(RESTORE_ACTION).setEnabled(canRestore);
	}
	
	/**
	 * Runs from the metadata callback. The control must exist before the actions and the selection
	 * handler that use it, and setActions must come before setMenu, which reads getActions.
	 */
	private void createGrid(){
		// The grid is a tree built on the "Code" column.
		tableMetadata.getGrid().setTree(true);
		tableMetadata.getGrid().setTreeColumn("Code");
		
		recordSetContext = new RecordSetContext<SimpleTableMetadata>(tableMetadata);
		recordSetContext.setAddIdToSaveRequest(true);
		// records without a user are locked; records owned by another user get a different icon
		recordSetContext.setExternalIconProvider((Record item) -> {
			// Besides choosing an icon, this sets lock status 2 on any record without a UserID.
			if(item != null){
				String userId = item.getId("UserID");
				if(userId == null) {
					item.setLockStatus(2);
					return new String[]{"3"};
				} else  if(!Objects.equals(item.getRecordId(), userId)){
					return new String[]{"2"};
				}
			}
			return null;
		});
		
		// Every common request also carries ObjType and SectionID; tableMetadata is already set by
		// the time this builder is used.
		requestBuilder = new RpcRequestBuilder(MODULE, "HandleTable"){
			public RpcRequest addCommonParameters(RpcRequest request){
				return super.addCommonParameters(request)
						.addParameter("ObjType", tableMetadata.getObjType())
						.addParameter("SectionID", sectionId);
			}
		};
		recordSetControl = new RecordSetControl( 
				requestBuilder, recordSetContext);
		recordSetContext.setActions(createActions());
		recordSetContext.setActionsUpdater(this::updateActions);
		recordSetContext.setMenu(createMenu(recordSetContext.getActions()));
		
		recordSetControl.addSelectionChangedHandler((SelectionChangedEvent<Record> e) -> {
			rightPanel.loadData(recordSetControl.getSelectedItem());
		});
		
		// Created only for what its constructor does with recordSetControl; no reference is kept.
		new RecordSetGridViewActionsSupport( recordSetControl);
				
		gridView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, new RecordSetGridColumnConfigsFactory());
		gridView.setBorders(true);
		recordSetControl.setView(gridView);	
		// Wires a selectable view that createSelectableView made before the grid existed.
		if(selectableView != null){
			selectableView.initSelectionChangeHandlers(recordSetControl);
		}
		// Applies the id that setValue stored while the grid was missing.
		recordSetControl.selectById(selectAfterLoad);
		// Replaces the placeholder with the grid and forces a layout so the new centre widget is
		// sized.
		container.setCenterWidget(gridView, new MarginData(0, 0, 1, 0));
		forceLayout();
	}
}
