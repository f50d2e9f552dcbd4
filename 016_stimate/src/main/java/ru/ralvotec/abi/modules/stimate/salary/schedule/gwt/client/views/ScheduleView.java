/*
 * Builds the schedule settings screen: a collapsible west panel with a department picker above a
 * tree of object groups, and a center area that is built only after a group is first selected.
 * Picking a department updates the shared GroupsContext and reloads the tree; selecting a single
 * tree item makes it the active group and calls load. The first load fetches metadata over RPC,
 * attaches a time-norm detail table and creates a multi-panel container whose factory builds the
 * master grid and the TimeNormView. Every master-grid request reads section, active group and
 * object type from the same GroupsContext, and a double-click on the third column edits a row's
 * DayMask.
 */
package ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.views;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.CellDoubleClickEvent;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.ObjectGroups;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.BorderLayoutDataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.BaseObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGridMessages;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.DocumentFilterPanelImages;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.StimateMultiPanelContainer;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.DepartmentStimateField;
import ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.rpc.ScheduleRpc;
import ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.rpc.ScheduleRpcAsync;
import ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.widgets.DayMaskContext;
import ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.widgets.DayMaskDialog;
import ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.widgets.TimeNormView;
import ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.widgets.TreeSettingsDialog;

public class ScheduleView extends CompositeLayout {

	/**
	 * One proxy shared by all instances.
	 */
	private static final ScheduleRpcAsync scheduleRpc = ScheduleRpc.Async;

	/**
	 * The same key is used to read the old mask and to write the new one.
	 */
	private static final String DAYMASK_ATTR_NAME = "DayMask";

	private final String module;
	private final String objType;

	/**
	 * String form of the section id; it must be set before createGroupsPanel, which builds the
	 * GroupsContext from it.
	 */
	private final String sectionId;

	/**
	 * These three stay null until the first metadata reply; load checks masterRecordSetControl to
	 * tell the first call from later ones.
	 */
	private RecordSetContext<SimpleTableMetadata> masterRecordSetContext;
	private GridRecordSetView2 masterGrid;
	private RecordSetControl masterRecordSetControl;

	private ObjectGroupsPanel groupsPanel;
	private GroupsContext groupsContext;

	/**
	 * Replaced on every double-click on the mask column; the dialog's hide handler reads the new
	 * value from it.
	 */
	private DayMaskContext dayMaskContext;

	private AbiBorderLayoutContainer container;
	private StimateMultiPanelContainer multiPanelContainer;

	/**
	 * Null until the container's factory builds the detail panel, which reloadDetail relies on to
	 * skip early calls.
	 */
	private TimeNormView timeNormView;

	public ScheduleView(String siteItemId, String module, String objtype, Section section) {
		this.objType = objtype;
		this.module = module;
		this.sectionId = String.valueOf(section.getId());

		// Must run before the layout below, which adds groupsPanel.
		createGroupsPanel();

		ContentPanel cp = new ContentPanel();
		cp.setHeadingText("Настройка графиков");
		cp.setBorders(false);
		cp.setBodyBorder(false);
		VerticalLayoutContainer vc = new VerticalLayoutContainer();
		vc.setBorders(false);
		// Height -1 lets the combo keep its own height, and 1.0 gives the tree all remaining
		// height.
		vc.add(createDeptCombo(), new VerticalLayoutContainer.VerticalLayoutData(1, -1.0d));
		vc.add(groupsPanel, new VerticalLayoutContainer.VerticalLayoutData(1, 1.0d));
		cp.add(vc);

		container = new AbiBorderLayoutContainer(true);
		// West panel starts 250 px wide, can be resized between 150 and 450 px and collapsed, with
		// a 5 px gap to the center.
		container.setWestWidget(cp,
				new BorderLayoutDataBuilder().size(250d).maxSize(450).minSize(150)
						.collapsible(true).margins(new Margins(0, 5, 0, 0)).build());

		// Only the west side exists now; the center widget is set after the first metadata reply.
		initWidget(container);
	}

	private void changeDept(ValueChangeEvent<?> e) {
		RecordValue dept = (RecordValue) e.getValue();
		// Clearing the field yields a null value, which leaves the context and the tree unchanged.
		if (dept == null) {
			return;
		}
		((StimateField) e.getSource()).finishEditing();

		// The context is updated before the reload so the tree is queried with the new
		// department's state.
		groupsContext.setInfo(dept.getId());
		groupsPanel.reloadRootObjectGroups(groupsContext.getActiveId());
	}

	private StimateField createDeptCombo() {
		DepartmentStimateField departmentStimateField = new DepartmentStimateField();
		departmentStimateField.addValueChangeHandler(this::changeDept);
		return departmentStimateField;
	}

	private void createGroupsPanel() {
		groupsContext = new GroupsContext(sectionId, objType);
		// The anonymous RPC wraps every group load so that the result is marked with the context's
		// active id before it reaches the tree.
		groupsPanel = new ObjectGroupsPanel(groupsContext, new BaseObjectGroupsPanelRpc(module,
				groupsContext) {
			@Override
			public void loadObjectGroups(String groupId,
					final AsyncCallback<ObjectGroups> callback) {
				super.loadObjectGroups(groupId, new ClientAsyncCallback<ObjectGroups>() {
					@Override
					protected void success(ObjectGroups result) {
						result.setCurrent(ScheduleView.this.groupsContext.getActiveId());
						callback.onSuccess(result);
					}
				});
			}
		}) {
			@Override
			protected boolean canInsertChild(TreeItem item) {
				return false;
			}
		};
		MenuItem params = new MenuItem("Параметры");
		params.setIcon(DocumentFilterPanelImages.INSTANCE.filterSettings());
		// Opens the settings dialog for whichever item is selected when the menu item is clicked.
		params.addSelectionHandler(e -> {
			new TreeSettingsDialog(groupsPanel.getSelectedItemId()).show();
		});
		groupsPanel.setAdditionalMenu(Arrays.asList(new Item[] { params }));
		groupsPanel.addSelectionChangedHandler(event -> {
			List<TreeItem> selection = event.getSelection();
			// Empty or multi-item selections are ignored, so load runs only for exactly one item.
			if (selection != null && selection.size() == 1) {
				groupsContext.setActiveId(groupsPanel.getSelectedItem() != null ? groupsPanel
						.getSelectedItemId() : null);
				load();
			}
		});
		groupsPanel.getHeader().hide();
		groupsPanel.setBorders(false);
		// Starts the root load at construction time, with no group id.
		groupsPanel.loadObjectGroups(null, null);
	}

	private GridRecordSetView2 createMasterGrid(SimpleTableMetadata masterMetadata) {
		masterRecordSetContext = new RecordSetContext<SimpleTableMetadata>(masterMetadata);
		// Adds the record id to each save request.
		masterRecordSetContext.setAddIdToSaveRequest(true);

		RpcRequestBuilder requestBuilder = new RpcRequestBuilder("schedule", "HandleTable") {
			@Override
			protected RpcRequest addCommonParameters(RpcRequest request) {
				// Parameters are read at each request, so after a group change the next reload
				// queries the new group without rebuilding the grid.
				return super.addCommonParameters(request)
						.addParameter("SectionId", groupsContext.getSectionId())
						.addParameter("GroupId", groupsContext.getActiveId())
						.addParameter("ObjType", masterMetadata.getObjType());
			}
		};
		masterRecordSetControl = new RecordSetControl(requestBuilder, masterRecordSetContext);
		new RecordSetGridViewActionsSupport(masterRecordSetControl);

		GridRecordSetView2 gridView = new GridRecordSetView2(masterRecordSetControl
				.getStimateLoader(),
				masterRecordSetContext, new RecordSetGridColumnConfigsFactory());
		gridView.setBorders(true);
		gridView.getGrid().ensureDebugId("staffMasterGrid");
		gridView.getGrid().addCellDoubleClickHandler(this::showDayMaskDialog);
		gridView.setIconsColumnVisible(false);
		// Links the control back to the grid it loads and saves through.
		masterRecordSetControl.setView(gridView);
		// ModeID is not copied when records are pasted.
		masterRecordSetControl.excludeAttribytesOnPaste("ModeID");
		return gridView;
	}

	/**
	 * The first call fetches metadata and builds the views, and the loading mask stays until that
	 * reply, or its failure. Later calls only reload the existing master and detail.
	 */
	private void load() {
		if (masterRecordSetControl == null) {
			Mask.mask(this, RecordSetGridMessages.INSTANCE.loadingData());
			loadMetadata(groupsContext.getActiveId(), null);
		} else {
			reloadMaster();
			reloadDetail();
		}
	}

	private void loadMetadata(String groupId, final String objref) {
		scheduleRpc.getMetadata(new ClientAsyncCallback<SimpleTableMetadata>() {
			@Override
			protected void failure(Throwable caught) {
				// The mask is removed on failure too; otherwise it would stay over the view.
				super.failure(caught);
				Mask.unmask(ScheduleView.this);
			}

			@Override
			protected void success(SimpleTableMetadata result) {
				// Replaces the details with exactly one time-norm table; rebuildMasterView reads
				// its object type from details[0].
				result.setDetails(new SimpleTableMetadata[] { TimeNormView.createTableMetadata() });
				rebuildMasterView(result);
				Mask.unmask(ScheduleView.this);
			}
		});
	}

	private void rebuildMasterView(final SimpleTableMetadata masterMetadata) {

		multiPanelContainer = new StimateMultiPanelContainer(masterMetadata, masterMetadata
				.getDetails()[0].getObjType(), hvp -> {
					if (hvp.getBaseTableMetadata() == masterMetadata) {
						masterGrid = createMasterGrid(masterMetadata);
						masterGrid.setBorders(false);
						// Safe here because createMasterGrid has just set masterRecordSetControl.
						reloadMaster();
						return masterGrid;
					} else {
						timeNormView = new TimeNormView((SimpleTableMetadata) hvp
								.getBaseTableMetadata(),
								module, groupsContext);

						reloadDetail();

						return timeNormView;
					}
				});

		// forceLayout makes the new center widget show without waiting for a resize.
		container.setCenterWidget(multiPanelContainer);
		container.forceLayout();
	}

	/**
	 * Does nothing before the factory has built timeNormView; the factory reloads the detail
	 * itself once it builds it.
	 */
	private void reloadDetail() {
		if (timeNormView == null) {
			return;
		}
		// The detail is loaded with a new empty Record rather than the selected master row, so it
		// does not follow the master selection.
		Record masterRecord = new Record();
		timeNormView.loadData(masterRecord);
		boolean editable = true;
		// The detail is always made editable.
		timeNormView.setEditable(editable);
	}

	private void reloadMaster() {
		masterRecordSetControl.reload();
	}

	private void showDayMaskDialog(CellDoubleClickEvent event) {
		// Only cell index 2, the third column, opens the dialog; double-clicks elsewhere do
		// nothing.
		if (event.getCellIndex() == 2) {
			// The row is captured now, so the save on OK targets the row that was double-clicked.
			Record r = masterGrid.getGrid().getStore().get(event.getRowIndex());
			dayMaskContext = new DayMaskContext();
			// A row without a DayMask value passes an empty old value.
			RecordValue oldMask = r.get(DAYMASK_ATTR_NAME);
			dayMaskContext.setOldValue(oldMask != null ? oldMask.getText() : null);
			DayMaskDialog dayMaskDialog = new DayMaskDialog(dayMaskContext);
			dayMaskDialog.addDialogHideHandler(e -> {
				// Only the OK button saves; any other way of closing the dialog discards the edit.
				if (e.getHideButton().equals(Dialog.PredefinedButton.OK)) {
					// The new mask serves as both id and text of the value, and addChangeAndSave
					// saves it at once.
					masterRecordSetControl.addChangeAndSave(r, DAYMASK_ATTR_NAME,
							new RecordValue(dayMaskContext.getNewValue(), dayMaskContext
									.getNewValue()));
				}
			});
			dayMaskDialog.show();
		}
	}

	/**
	 * Sets button states from the master grid: a selected group row disables everything; otherwise
	 * create and delete need no unsaved changes, while save and reject need unsaved changes plus a
	 * selection. Example: one ordinary row selected and one record modified turns create and
	 * delete off and save and rejectChanges on.
	 */
	private void updateActions(ActionsList actions) {
		Record active = masterRecordSetControl.getSelectedItem();
		boolean notNull = active != null;
		if (notNull && active.isGroup()) {
			actions.disable();
		} else {
			actions.enable();
			// Unsaved changes block creating and deleting, so pending edits must be saved or
			// rejected first.
			boolean modified = masterRecordSetControl.hasModifiedOrNewRecord();
			boolean canDelete = masterRecordSetControl.canDeleteRecords(masterRecordSetControl
					.getSelectedItems());
			boolean canCreate = masterRecordSetContext.isCanCreateRecords();
			actions.get("create").setEnabled(!modified && canCreate);
			actions.get("delete").setEnabled(!modified && canDelete);
			actions.get("save").setEnabled(modified && notNull);
			actions.get("rejectChanges").setEnabled(modified && notNull);
		}
	}

}
