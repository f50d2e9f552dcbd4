/*
 * Builds the payroll screen. A month picker and navigation toolbar sit on top, a department tree
 * on the west and a collapsible person search on the east. The center switches between a master
 * grid of renderings, with detail panels, and a tabbed individual view. The constructor builds the
 * widgets and requests the table layout. That callback fetches the detail metadata and builds the
 * multi-panel container, whose panel factory creates the master grid through createCommonGrid;
 * until then recordSetControl, requestBuilder, gridView and markSelectionSupport are null. A
 * shared PayrollContext carries month, year, category, selected ids and the active id, and
 * PersonContext carries the current person between activations.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.view;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.ImageUtils;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.ToggleButtonBar;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialog;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.model.PayrollCommonMetadata;
import ru.ralvotec.abi.gateway.salary.model.PayrollMenuItemMetadata;
import ru.ralvotec.abi.gateway.salary.model.RenderingStuff;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers.StimateIntermediateResponseHandlers;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.UpdateStatusBarEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.BorderLayoutDataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.BaseObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.MonthDatePicker;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.SimpleStatusBarBinding;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.actions.DefaultActionsSupport;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.BaseTableMetadataHierarchyItem;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.StimateMultiPanelContainer;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.abi.modules.stimate.salary.common.gwt.client.MarkGridSelectionSupport;
import ru.ralvotec.abi.modules.stimate.salary.common.gwt.client.PersonContext;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.PayrollClientModule;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.PayrollContext;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.PayrollRequestBuilder;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.util.PayrollColumnMetadataUtil;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.CalculationCurrentMonthView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.PayrollDetailGrid;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.RegularScheduleAccrualView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.SearchPersonPanel;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.CurrentPostView;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.views.SalaryFundView;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Activation-aware, so onActivated and onDeactivated switch the status bar binding and restore or
 * report the current rendering from PersonContext.
 */
public class PayrollView extends CompositeLayout implements IsComponent.IsActivationAware {

	/**
	 * Keys of the navigation actions in the ActionsList built by createActions, looked up again by
	 * updateActions and by initButtonBar.
	 */
	public static final String ACTION_SELECT_FIRST = "selectFirst";
	public static final String ACTION_SELECT_LAST = "selectLast";
	public static final String ACTION_SELECT_NEXT = "selectNext";
	public static final String ACTION_SELECT_PREV = "selectPrev";

	/**
	 * Joins person name and department for the status bar; skipNulls means a join of "A" and null
	 * gives "A" with no trailing space.
	 */
	private static final Joiner JOINER = Joiner.on(' ').skipNulls();

	/**
	 * Module names put into RPC requests: the salary module for payroll calls and the departments
	 * module for the group tree.
	 */
	private static final String SALARY_MODULE = "salary";
	private static final String TREE_MODULE = "departments";
	/**
	 * Object type handed to GroupsContext for the department tree.
	 */
	private static final String TREE_OBJTYPE = String.valueOf(2790);

	/**
	 * Action ids and hint texts of the two actions offered only through the grid context menu.
	 */
	private static final String ACTION_CLEAN_MONTH = "cleanMonth";
	private static final String ACTION_CLEAN_MONTH_TEXT = "Очистить месяц";
	private static final String ACTION_HISTORY_APPOINTMENT = "historyAppointment";
	private static final String ACTION_HISTORY_APPOINTMENT_TEXT = "История назначений";

	// Main layout
	private final VerticalLayoutContainer backContainer = new VerticalLayoutContainer();
	/**
	 * Header strip with the payroll tools and the list/individual switch; its pressed id decides
	 * whether a grid selection change reloads the individual views.
	 */
	private ToggleButtonBar<ViewMode> toggleButtonBar;

	// Common view UI
	private final AbiBorderLayoutContainer borderLayoutContainer = new AbiBorderLayoutContainer(true);
	/**
	 * Holds either gridView or individualViewTabPanel; it is also the widget returned for the
	 * master panel of the multi-panel container.
	 */
	private final VerticalLayoutContainer centerWrapContainer = new VerticalLayoutContainer();
	/**
	 * Created once, in the first success of reloadCommonGridMetadata, and set as the border
	 * layout's center widget.
	 */
	private StimateMultiPanelContainer multiPanelContainer;
	// North
	private final MonthDatePicker monthDatePicker = new MonthDatePicker();
	// West groups
	private ObjectGroupsPanel groupsPanel;
	/**
	 * Debounces tree check changes: each change calls delay(50), which restarts the wait, so a
	 * burst of checks ends in a single reload.
	 */
	private final DelayedTask treeSelectTask = new DelayedTask() {

		@Override
		public void onExecute() {
			// Copies the ids of the checked departments into the tree context; no checked
			// department is stored as null rather than an empty array.
			Collection<String> coll = Collections2.transform(groupsPanel.getCheckedItems(), item -> item.getId());
			treeContext.setSelectedIds(coll.isEmpty() ? null : coll.toArray(new String[] {}));
			onGroupsChanged();
		}
	};
	// Individual view
	private final AbiTabPanel individualViewTabPanel =
			new AbiTabPanel(
					(AbiTabPanel.AbiTabPanelAppearance) GWT.create(AbiTabPanel.AbiPlainTabPanelBottomAppearance.class));
	/**
	 * Tabs of the individual view, built in the constructor, so they exist before any grid
	 * selection event reaches them.
	 */
	private CalculationCurrentMonthView calculationView;
	private RegularScheduleAccrualView regularScheduleAccrualView;
	private SalaryFundView salaryFundView;
	// Large toolbar
	private ButtonBar buttonBar = new ButtonBar();
	/**
	 * Assigned in initButtonBar, which runs only once the master grid is created.
	 */
	private TextButton categoryButton;
	private Label categoryNameLabel, recordTitleLable;
	/**
	 * Hidden unless the individual view shows the regular schedule tab; its value is pushed into
	 * the context.
	 */
	private CheckBox onlyActive;
	/**
	 * Hidden until the SalaryFundView tab is selected, and hidden again when that view is hidden.
	 */
	private TextButton tariffingButton;

	// Common loader and widget
	private RecordSetContext<PayrollCommonMetadata> recordSetContext;
	/**
	 * These three are created in createCommonGrid and stay null until the layout and detail
	 * metadata have arrived.
	 */
	private PayrollRequestBuilder requestBuilder;
	private RecordSetControl recordSetControl;
	private GridRecordSetView2 gridView;

	/**
	 * Null when the view has no site item id; every use checks for this.
	 */
	private SimpleStatusBarBinding statusBarBinding;

	// Context stuff
	private final GroupsContext treeContext;
	/**
	 * Shared by the request builder, the individual views and the tool item handler; mutations
	 * here change what the next request sends.
	 */
	private final PayrollContext context;
	private final String sectionName;
	private final String siteItemId;

	private Label headerLabel;
	private SearchPersonPanel searchPersonPanel;
	private String sectionId;
	/**
	 * Makes the department tree load only once, on the first activation.
	 */
	private boolean groupsPanelLoaded;
	/**
	 * Deferred person selection, run at the end of createCommonGrid when a person had to be
	 * selected before the grid existed.
	 */
	private Runnable recordSetControlReadyCallback;
	private MarkGridSelectionSupport markSelectionSupport;
	private StatusBarService.MessagesGroup messagesGroup;

	/**
	 * The order of the calls matters. The tariffing button must exist before createHeaderWidget
	 * adds it to the header. createNorthWidgets makes onlyActive and the labels that initButtonBar
	 * later places. The month and year are seeded from the picker's initial value. Loading the
	 * metadata comes last and is asynchronous, so the grid appears only later.
	 */
	public PayrollView(Section section, String siteItemId) {
		super();
		this.treeContext = new GroupsContext(section.getId(), TREE_OBJTYPE);
		this.context = new PayrollContext(null, treeContext);
		this.context.setMonth(monthDatePicker.getMonth());
		this.context.setYear(monthDatePicker.getYear());
		this.sectionName = section.getName();
		this.sectionId = section.getId();
		this.siteItemId = siteItemId;
		if (siteItemId != null) {
			messagesGroup = ServicesRegistry.get(StatusBarService.class).getSiteItemGroup(siteItemId);
			statusBarBinding = new SimpleStatusBarBinding(messagesGroup);
		} else {
			statusBarBinding = null;
		}
		createTariffingButton();
		createHeaderWidget();
		createGroupTree();
		createSearchPersonPanel();
		createNorthWidgets();
		createIndividualView();
		// The north area has a fixed height of 58 px for the month picker and the button bar.
		borderLayoutContainer.setNorthWidget(createNorthContainer(), new BorderLayoutContainer.BorderLayoutData(58));
		borderLayoutContainer.setWestWidget(groupsPanel, new BorderLayoutDataBuilder().west().build());
		borderLayoutContainer.setEastWidget(searchPersonPanel, new BorderLayoutDataBuilder().east().collapsed(true).build());
		//add widgets to layout and init
		backContainer.add(toggleButtonBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		backContainer.add(borderLayoutContainer, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		initWidget(backContainer);

		reloadCommonGridMetadata();
	}

	@Override
	public void onActivated(SiteHost siteHost) {
		if (statusBarBinding != null) {
			statusBarBinding.setEnabled(true);
		}
		String renderingId = PersonContext.get().getRenderingId();
		if (!Strings.isNullOrEmpty(renderingId)) {
			SalaryRpc.Async.getRenderingStuff(renderingId, context.getMonth(), context.getYear(), new ClientAsyncCallback<RenderingStuff>() {

						@Override
						protected void success(RenderingStuff result) {
							updateMothDatePickerParams(result.getStartDate(), result.getEndDate());
							String departmentId = result.getDepartmentId();
							// The flag is tested and set in the callback, so the tree is either
							// reused or loaded here exactly once.
							if(groupsPanelLoaded) {
								List<String> checkedIds = groupsPanel.getCheckedItems().stream().map(RecordValue::getId).collect(Collectors.toList());
								if (checkedIds.contains(departmentId)) {
									selectPersonByContext();
								} else {
									checkedIds.add(departmentId);
									recheckGroupsAndSelectPerson(checkedIds);
								}
							} else {
								// Set before the tree request returns, so another activation
								// cannot start a second load.
								groupsPanelLoaded = true;
								groupsPanel.reloadRootObjectGroups(null, departmentId, new ClientAsyncCallback<TreeItem[]>() {

									@Override
									protected void success(TreeItem[] result) {
										recheckGroupsAndSelectPerson(Arrays.asList(departmentId));
									}
								});
							}
						}
					});
		} else {
			// No person to restore: load the root groups the first time the view is shown.
			if (!groupsPanelLoaded) {
				groupsPanelLoaded = true;
				groupsPanel.loadObjectGroups(null, null);
			}
		}
	}

	@Override
	public void onDeactivated(SiteHost siteHost) {
		if (statusBarBinding != null) {
			statusBarBinding.setEnabled(false);
		}
		String renderingId = PersonContext.get().getRenderingId();
		if (!Strings.isNullOrEmpty(renderingId)) {
			SalaryRpc.Async.setCurrentRendering(SALARY_MODULE, sectionId, renderingId, BaseAsyncCallback.noOp());
		}
	}

	/**
	 * Calls reloadCommonGridMetadata, which only rebuilds the grid columns once the grid exists,
	 * and refreshes the current month's calculation for the new category.
	 */
	protected void onCategoryChanged() {
		reloadCommonGridMetadata();
		if (calculationView != null) {
			calculationView.reloadGrid();
		}
	}

	protected void onGroupsChanged() {
		// Until the grid exists, its first load picks up the checked departments from the tree context.
		if (recordSetControl != null) {
			reloadCommonGrid();
		}
	}

	@Override
	protected void onLoad() {
		registerToolItemHandler();
		super.onLoad();
	}

	@Override
	protected void onUnload() {
		PayrollClientModule.unregisterToolItemHandler(sectionName);
		super.onUnload();
	}

	/**
	 * Checks the given departments in the tree and stores the person's rendering id as the
	 * selected id, which reloadCommonGrid passes to the next grid refresh.
	 */
	private void recheckGroupsAndSelectPerson(List<String> checkedIds) {
		groupsPanel.setCheckedSelection(checkedIds);
		context.setSelectedIds(new String[] { PersonContext.get().getRenderingId() });
	}

	/**
	 * Acts only when a person id is stored. If the grid exists it selects now; otherwise it leaves
	 * a callback for createCommonGrid, which clears the selection if no rendering id remains by
	 * then.
	 */
	private void selectPersonByContext() {
		if (!Strings.isNullOrEmpty(PersonContext.get().getPersonId())) {
			if (recordSetControl != null) {
				doSelectPerson();
			} else {
				recordSetControlReadyCallback = new Runnable() {

					@Override
					public void run() {
						if (!doSelectPerson()) {
							recordSetControl.selectById(null);
						}
					}

				};
			}
		}
	}

	/**
	 * Returns true whenever PersonContext has a rendering id, and calls selectById only when the
	 * current selection has a different RenderingID, so an already selected row is not selected
	 * again; returns false without a rendering id.
	 */
	private boolean doSelectPerson() {
		String renderingId = PersonContext.get().getRenderingId();
		Record selectedItem = recordSetControl.getSelectedItem();
		if (!Strings.isNullOrEmpty(renderingId)) {
			if (selectedItem == null || !Objects.equals(renderingId, selectedItem.getId("RenderingID"))) {
				recordSetControl.selectById(renderingId);
			}
			return true;
		}
		return false;
	}

	/**
	 * Mirrors the active record into PersonContext, or clears both ids when nothing is active, so
	 * a later activation restores no stale person.
	 */
	private void savePersonContext() {
		Record activeRecord = recordSetContext.getActiveRecord();
		if (activeRecord != null) {
			PersonContext.get().setRenderingId(activeRecord.getId("RenderingID"));
			PersonContext.get().setPersonId(activeRecord.getId("PersonID"));
		} else {
			PersonContext.get().setRenderingId(null);
			PersonContext.get().setPersonId(null);
		}
	}

	/**
	 * Builds six actions: cleaning the month, showing the appointment history, and four navigation
	 * steps with text labels and hints. The ids double as lookup keys in the returned list.
	 */
	private ActionsList createActions() {
		return
				ActionsBuilder
						.create()
						.action(
								ACTION_CLEAN_MONTH,
								() -> {
									// The refresh runs only in the success callback, after the
									// clean command has answered, and keeps the context's selected
									// ids.
									StimateAsyncCall.doCall(() -> StimateCommonRpc.Async.sendCommandAsync(
											requestBuilder.createCleanRangeRequest(),
											new StimateAsyncResponseCallback<Void>() {

												@Override
												protected void success(StimateAsyncResponse<Void> asyncResult) {
													recordSetControl.executeAndRefresh(
															"Загрузка...",
															context.getSelectedIds(),
															requestBuilder.createRefreshRequest());
												}
											}));
								})
						.hint(ACTION_CLEAN_MONTH_TEXT)
						.action(
								ACTION_HISTORY_APPOINTMENT,
								() -> {
									// The dialog serves only as a frame for CurrentPostView, which
									// reads the person id and name of the selected record.
									AbiSelectDialog<RecordValue> abiSelectDialog = new AbiSelectDialog<RecordValue>(false) {

										@Override
										protected RecordValue getSelection() {
											return null;
										}

									};

									abiSelectDialog.setWidget(
											new CurrentPostView(
													recordSetControl.getSelectedItem(),
													r -> r.getId("PersonID"),
													r -> r.getText("PersonName"),
													false));
									abiSelectDialog.setSize("600px", "300px");
									abiSelectDialog.show();
									// Gives keyboard focus back to the master grid when the dialog
									// closes.
									abiSelectDialog.addDialogHideHandler(e -> gridView.focus());
								})
						.hint(ACTION_HISTORY_APPOINTMENT_TEXT)
						.action(
								ACTION_SELECT_FIRST,
								"<<",
								() -> recordSetControl.selectFirst())
						.hint("Первая запись")
						.action(
								ACTION_SELECT_LAST,
								">>",
								() -> recordSetControl.selectLast())
						.hint("Последняя запись")
						.action(
								ACTION_SELECT_NEXT,
								">",
								() -> recordSetControl.selectNext())
						.hint("Следующая запись")
						.action(
								ACTION_SELECT_PREV,
								"<",
								() -> recordSetControl.selectPrev())
						.hint("Предыдущая запись")
						.buildActionsList();
	}

	/**
	 * The menu arrives asynchronously, so the button exists before it has a menu. The handler
	 * ignores items with no metadata, which getMenu gives only to parents of submenus. A leaf sets
	 * the category code, shows its name and reloads the layout.
	 */
	private TextButton createCategoryButton() {
		TextButton categoryButton = new TextButton("Категория");
		SelectionHandler<Item> selectionHandler = event -> {
			PayrollMenuItemMetadata itemMetadata = event.getSelectedItem()
					.getData("menuItemMetadata");
			if (itemMetadata != null) {
				context.setCategory(itemMetadata.getCode());
				setCategoryLabelText(itemMetadata.getName());
				onCategoryChanged();
			}
		};

		SalaryRpc.Async.getMenuItemMetadatasPayroll(new ClientAsyncCallback<PayrollMenuItemMetadata[]>() {

			@Override
			protected void success(PayrollMenuItemMetadata[] result) {
				categoryButton.setMenu(getMenu(result, selectionHandler));
			}
		});
		return categoryButton;
	}

	/**
	 * The steps follow a fixed order. The request builder must exist before the control and before
	 * MarkGridSelectionSupport. markSelectionSupport must exist before initButtonBar adds its
	 * button. The grid view is attached before handlers are added. The actions are updated once
	 * for the empty selection. Any deferred person selection runs last.
	 */
	private void createCommonGrid(PayrollCommonMetadata metadata, BaseTableMetadataHierarchyItem root) {
		this.recordSetContext = new RecordSetContext<PayrollCommonMetadata>(metadata);
		this.recordSetContext.setEditable(false);
		this.recordSetContext.setExternalIconProvider(
				record -> {
					if (record != null) {
						String id = record.getId("JobMode");
						if (!Strings.isNullOrEmpty(id)) {
							switch (id) {
								case "1":
									return new String[] { "163" };
								case "3":
									return new String[] { "134" };
							}
						}
					}
					return null;
				});

		this.requestBuilder = new PayrollRequestBuilder(context);
		this.recordSetControl = new RecordSetControl(requestBuilder, recordSetContext, t -> t.getId("RenderingID")) {

			@Override
			protected List<RpcRequest> createFirstInitRequests(String recordId) {
				List<RpcRequest> requests = super.createFirstInitRequests(recordId);
				requests.add(0, requestBuilder.createResetRenderingsRequest());
				return requests;
			}

			@Override
			protected void onUpdateStatusBarEvent(UpdateStatusBarEvent event) {
				Record selected = getSelectedItem();
				if (selected != null && getSelectedItems().size() == 1) {
					event.getInfo().put("info", JOINER.join(selected.getText("PersonName"), selected.getText("Department")));
				} else {
					event.getInfo().put("info", null);
				}
				ensureHandlers().fireEvent(event);
			}

		};
		ActionsList actions = createActions();
		this.recordSetContext.setActions(actions);
		this.recordSetContext.setActionsUpdater(this::updateActions);
		this.recordSetControl.addActionsSupport(new DefaultActionsSupport(this.recordSetContext));
		this.recordSetContext.setMenu(createMenu(actions));
		// Needs the control, the context and the request builder, and must exist before
		// initButtonBar reads its selection mode button.
		markSelectionSupport = new MarkGridSelectionSupport(recordSetControl, context, requestBuilder);
		initButtonBar(
				actions.get(ACTION_SELECT_FIRST),
				actions.get(ACTION_SELECT_PREV),
				actions.get(ACTION_SELECT_NEXT),
				actions.get(ACTION_SELECT_LAST));
		this.gridView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, new RecordSetGridColumnConfigsFactory());
		this.gridView.getGrid().ensureDebugId("payrollMaster");
		this.recordSetControl.setView(gridView);
		if (statusBarBinding != null) {
			this.recordSetControl.addUpdateStatusBarEventHandler(statusBarBinding);
		}
		// On each selection change this updates the active id and record title, informs the detail
		// panels and stores the selected ids. It reloads the individual views only while they are
		// shown, unmasks the tab panel and saves the person for later activations.
		this.recordSetControl.addSelectionChangedHandler(e -> {
			Record selectedRecord = recordSetControl.getSelectedItem();
			// Active record id for details
			if (selectedRecord != null) {
				context.setActiveId(recordSetControl.getRecordId(selectedRecord));
				setRecordTitleLableText("[" + selectedRecord.getText("TabNumber") + "] "
						+ selectedRecord.getText("PersonName") + " (" + selectedRecord.getText("Appointment") + ")");
			} else {
				context.setActiveId(null);
			}
			// Notify details panels about master record change
			root.getDetailsDelayedLoadTask().setMasterRecord(selectedRecord);
			// Selected ids for head tasks
			Collection<String> coll = Collections2.transform(
					e.getSelection(),
					item -> recordSetControl.getRecordId(item));
			context.setSelectedIds(coll.isEmpty() ? null : coll.toArray(new String[] {}));
			// In list mode the individual views are skipped here; switching to individual mode
			// reloads them in the toggle handler.
			if (toggleButtonBar.getPressedButtonId() == ViewMode.individual) {
				calculationView.reloadGrid();
				regularScheduleAccrualView.reload();
				salaryFundView.loadData(context.getActiveId());
			}
			// The tab panel is masked in createIndividualView and is first unmasked here, once a
			// selection event has arrived.
			Mask.forceUnmask(individualViewTabPanel);
			savePersonContext();
		});
		// Sets the initial enabled state, with no row selected, before any selection event fires.
		recordSetContext.updateActions();
		if (recordSetControlReadyCallback != null) {
			recordSetControlReadyCallback.run();
		}
	}

	/**
	 * The tree request gets a "recursion" parameter. Check changes go through the 50 ms debounce
	 * in treeSelectTask rather than reloading at once.
	 */
	private void createGroupTree() {
		groupsPanel = new ObjectGroupsPanel(
				treeContext,
				new BaseObjectGroupsPanelRpc(TREE_MODULE, treeContext) {

					@Override
					protected RpcRequest createGetGroupTreeRequest(String groupId) {
						return super.createGetGroupTreeRequest(groupId).addParameter("recursion", null);
					}

				},
				true);
		groupsPanel.setHeadingText("Отделы");
		groupsPanel.addCheckChangedHandler(event -> treeSelectTask.delay(50));
	}

	/**
	 * Builds the header: payment schedule and tariffing tools, the two view-mode toggles with list
	 * pressed, and the title label.
	 */
	private void createHeaderWidget() {
		toggleButtonBar = new ToggleButtonBar<>();
		toggleButtonBar.add(createPaymentScheduleButton());
		toggleButtonBar.add(tariffingButton);
		toggleButtonBar.add(new SeparatorToolItem());
		toggleButtonBar.addToggleButton("Общий список", ViewMode.commonList);
		toggleButtonBar.addToggleButton("Индивидуально", ViewMode.individual);
		toggleButtonBar.add(new SeparatorToolItem());
		toggleButtonBar.add(headerLabel = createLabel());
		toggleButtonBar.setPressedToggleButton(ViewMode.commonList, true);

		// Individual mode removes the department tree, shows the tabs and reloads their data for
		// the active id. List mode restores the tree and the grid. Both end with a forced layout.
		toggleButtonBar.addValueChangeHandler(event -> {
			switch (event.getValue()) {
				case individual:
					borderLayoutContainer.setWestWidget(null);
					centerWrapContainer.clear();
					centerWrapContainer.add(individualViewTabPanel, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
					calculationView.reloadGrid();
					regularScheduleAccrualView.reload();
					salaryFundView.loadData(context.getActiveId());
					customizeNavigationBar(false);
					break;
				case commonList:
					borderLayoutContainer.setWestWidget(groupsPanel);
					centerWrapContainer.clear();
					centerWrapContainer.add(gridView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
					customizeNavigationBar(true);
					break;
				default:
					break;
			}
			borderLayoutContainer.forceLayout();
		});
	}

	/**
	 * Creates the three tabs. The panel stays masked until the first grid selection event. Each
	 * tab change hides the list-only toolbar items, and the only-active box appears only on the
	 * schedule tab.
	 */
	private void createIndividualView() {
		calculationView = new CalculationCurrentMonthView(context, siteItemId);
		individualViewTabPanel.add(calculationView, "Начисления в текущем месяце");

		individualViewTabPanel.add(
				regularScheduleAccrualView
						= new RegularScheduleAccrualView(context),
				"График постоянных начислений (периоды)");

		individualViewTabPanel.add(
				salaryFundView = new SalaryFundView(treeContext.getSectionId(), String.valueOf(2010)),
				"График постоянных начислений (история)");
		individualViewTabPanel.addSelectionHandler(e -> customizeNavigationBar(false));
		individualViewTabPanel.setBorders(false);
		addTariffingButtonShowHandlers();
		Mask.mask(individualViewTabPanel, null);
	}

	/**
	 * Shows the tariffing button when the SalaryFundView tab is selected and hides it whenever
	 * that view fires a hide event, so the button follows that tab.
	 */
	private void addTariffingButtonShowHandlers() {
		salaryFundView.addHideHandler(event -> {
			tariffingButton.setVisible(false);
		});
		individualViewTabPanel.addSelectionHandler(selectionEvent -> {
			Widget selectedItem = selectionEvent.getSelectedItem();
			if (selectedItem instanceof SalaryFundView) {
				tariffingButton.setVisible(true);
				toggleButtonBar.forceLayout();
			}
		});
	}

	/**
	 * The nowrap style keeps label text on one line inside the toolbars.
	 */
	private Label createLabel() {
		Label label = new Label();
		Style labelStyle = label.getElement().getStyle();
		labelStyle.setProperty("fontFamily", AbiCommonResources.CSS.fontFamily());
		labelStyle.setProperty("fontSize", AbiCommonResources.CSS.fontSizeMedium());
		labelStyle.setProperty("whiteSpace", "nowrap");
		return label;
	}

	/**
	 * The context menu holds only the clean and history actions; the navigation actions go on the
	 * button bar.
	 */
	private Menu createMenu(ActionsList actions) {
		return UI.menu(actions)
				.action(ACTION_CLEAN_MONTH)
				.action(ACTION_HISTORY_APPOINTMENT)
				.build();
	}

	/**
	 * Stacks the month picker above the navigation button bar.
	 */
	private IsWidget createNorthContainer() {
		VerticalLayoutContainer northContainer = new VerticalLayoutContainer();
		northContainer.add(monthDatePicker, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		northContainer.add(buttonBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		return northContainer;
	}

	/**
	 * A month change writes month and year into the context and reloads the grid with them. The
	 * checkbox and labels made here must exist before initButtonBar places them.
	 */
	private void createNorthWidgets() {
		monthDatePicker.addDatesValueChangeEventHandler(event -> {
			context.setMonth(event.getMonth());
			context.setYear(event.getYear());
			reloadCommonGrid();
		});
		this.onlyActive = createOnlyActiveChecBox();
		this.categoryNameLabel = createLabel();
		this.recordTitleLable = createLabel();
	}

	/**
	 * Defaults to true and writes that to the context at once, so the first request already uses
	 * it; toggling reloads only the schedule view.
	 */
	private CheckBox createOnlyActiveChecBox() {
		CheckBox checkBox = new CheckBox();
		checkBox.setBoxLabel("Только действующие");
		checkBox.setValue(true);
		context.setOnlyActive(true);
		checkBox.addValueChangeHandler(e -> {
			context.setOnlyActive(e.getValue());
			regularScheduleAccrualView.reload();
		});
		checkBox.setVisible(false);
		return checkBox;
	}

	/**
	 * Opens a reference book dialog for the context's current object type and adds sectionName as
	 * payrollViewId, the same name under which registerToolItemHandler registers this view.
	 */
	private TextButton createPaymentScheduleButton() {
		TextButton b = new TextButton();
		b.setIcon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("23")));
		b.setToolTip("График расчётов");
		b.addSelectHandler(e -> new RefBookSelectDialog(SALARY_MODULE, context.getObjType(), null, false, false, null) {

			@Override
			protected StimateIntermediateResponseParameter customizeDialogParameters(StimateIntermediateResponseParameter dialogParameters) {
				StimateIntermediateResponseParameter sirp = super.customizeDialogParameters(dialogParameters);
				sirp.asMap().put("payrollViewId", new StimateIntermediateResponseParameter(sectionName));
				return sirp;
			}

		}.show());
		return b;
	}

	/**
	 * Runs the generic ExecuteModalDialog response handler with a fixed class id and caption. The
	 * data holds an object type and, as ParentID, the date id selected in the salary fund history
	 * grid. Completion and failure are not acted on.
	 */
	private TextButton createTariffingButton() {
		this.tariffingButton = new TextButton();
		tariffingButton.setIcon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("162")));
		tariffingButton.setToolTip("Тарификация");
		tariffingButton.setVisible(false);
		tariffingButton.addSelectHandler(event -> {
			StimateIntermediateResponseHandlerKey key = new StimateIntermediateResponseHandlerKey("programs", "ExecuteModalDialog");
			StimateIntermadiateResponseHandler handler = StimateIntermediateResponseHandlers.get(key);
			Map<String, StimateIntermediateResponseParameter> params = new HashMap<>();
			params.put("clsid", new StimateIntermediateResponseParameter("{48C155C0-1336-11D6-9CF2-DB1D5BC3046D}"));
			params.put("caption", new StimateIntermediateResponseParameter("Тарификация"));

			Map<String, StimateIntermediateResponseParameter> data = new HashMap<>();
			data.put("objType", new StimateIntermediateResponseParameter("3072"));
			data.put("ParentID", new StimateIntermediateResponseParameter(salaryFundView.getHistoryGrid().getSelectedHistoryDateId()));

			StimateIntermediateResponse intermediateResponse = new StimateIntermediateResponse();
			intermediateResponse.setParams(params);
			intermediateResponse.setData(data);

			handler.handle(null, intermediateResponse, new StimateIntermediateResponseHandlerCallback() {

				@Override
				public void onComplete(StimateIntermediateResponseParameter params) {
				}

				@Override
				public void onFailure(Throwable caught) {
				}
			});
		});
		return tariffingButton;
	}

	/**
	 * Picking a person asks for that rendering's history parameters. The month picker moves to the
	 * rendering's dates and the rendering id becomes the selected id. The grid is then reloaded
	 * directly if the department is already checked; otherwise the department is only added to the
	 * tree's checks.
	 */
	private void createSearchPersonPanel() {
		searchPersonPanel = new SearchPersonPanel(
				id -> {
					RpcRequest request = new RpcRequest("staff", "GetRendHistoryParams")
							.addParameter("ObjType", 2035)
							.addParameter("ObjRef", id);
					StimateCommonRpc.Async.sendCommandsReturnHashMap(
							new RpcRequest[] { request },
							null,
							new BaseAsyncCallback<HashMap<String, String>>() {

								@Override
								protected void onAny(HashMap<String, String> result, Throwable caught) {
									// Skips null and empty results, so a failed call changes
									// nothing.
									if (!Lists.isNullOrEmpty(result)) {
										updateMothDatePickerParams(result.get("ObjFD"), result.get("ObjLD"));
										context.setSelectedIds(new String[] { result.get("RenderingID") });
										String departmentId = result.get("DepartmentID");
										Collection<String> coll =
												Collections2.transform(groupsPanel.getCheckedItems(), item -> item.getId());
										HashSet<String> setIds = new HashSet<>(coll);
										if (setIds.contains(departmentId)) {
											reloadCommonGrid();
										} else {
											setIds.add(departmentId);
											groupsPanel.setCheckedSelection(setIds);
										}
									}
								}
							});
				},
				SALARY_MODULE) {
			@Override
			protected RpcRequest createSearchPersonRequest() {
				RpcRequest req = super.createSearchPersonRequest()
						.addParameter("SectionID", sectionId)
						.addParameter("ObjType", 2010);
				if(isOnlyWorking()) {
					req.addParameter("FirstDate", context.getObjFirstDateAsIsoString())
							.addParameter("LastDate", context.getObjLastDateAsIsoString());
				}
				return req;
			}
		};
		searchPersonPanel.setCollapsible(true);
	}

	/**
	 * Moves the picker only when context.updateDates reports a change, using the year and month
	 * the context now holds.
	 */
	private void updateMothDatePickerParams(String startDate, String endDate) {
		if (context.updateDates(startDate, endDate)) {
			monthDatePicker.setYearMonth(
					context.getYear(),
					context.getMonth(),
					true);
		}
	}

	/**
	 * List mode shows the selection mode button and category label. Individual mode shows the
	 * record title, and the only-active box only on the schedule tab. The size cache is cleared so
	 * the bar re-measures the items whose visibility changed.
	 */
	private void customizeNavigationBar(boolean isCommon) {
		markSelectionSupport.getSelectionModeButton().setVisible(isCommon);
		categoryNameLabel.setVisible(isCommon);
		recordTitleLable.setVisible(!isCommon);
		onlyActive.setVisible(!isCommon & individualViewTabPanel.getActiveWidget() == regularScheduleAccrualView);
		buttonBar.clearSizeCache();
		buttonBar.forceLayout();
	}

	/**
	 * Builds the menu recursively with one handler on every level. An item with children gets a
	 * submenu and no data; only leaves carry their metadata, which the category handler needs.
	 */
	private AbiMenu getMenu(PayrollMenuItemMetadata[] menuItemMetadatas, SelectionHandler<Item> selectionHandler) {
		AbiMenu menu = new AbiMenu();
		menu.addSelectionHandler(selectionHandler);
		for (PayrollMenuItemMetadata mim : menuItemMetadatas) {
			MenuItem menuItem = new MenuItem(mim.getName(), ImageUtils.getExternalImageResource(mim.getImage()));
			if (mim.getItems() != null) {
				menuItem.setSubMenu(getMenu(mim.getItems(), selectionHandler));
			} else {
				menuItem.setData("menuItemMetadata", mim);
			}
			menu.add(menuItem);
		}
		return menu;
	}

	/**
	 * Called once from createCommonGrid. The actions are added in argument order, giving first,
	 * previous, next, last between the category button and the selection mode button.
	 */
	private void initButtonBar(Action... actions) {
		buttonBar.add(categoryButton = createCategoryButton());
		buttonBar.add(new SeparatorToolItem());

		for (Action a : actions) {
			a.addTo(buttonBar);
		}
		buttonBar.add(markSelectionSupport.getSelectionModeButton());
		buttonBar.add(onlyActive);
		buttonBar.add(new SeparatorToolItem());
		buttonBar.add(categoryNameLabel);
		buttonBar.add(recordTitleLable);
	}

	/**
	 * Supplies extra request parameters for toolbar commands: module, token and a nested map of
	 * section, active id, year and month. These are read from the context at call time, whatever
	 * the button name.
	 */
	private void registerToolItemHandler() {
		PayrollClientModule.registerToolItemHandler(sectionName, new PayrollClientModule.ToolItemHandler() {

			@Override
			public Map<String, StimateIntermediateResponseParameter> getAdditionalRequestParameters(String buttonName) {
				Map<String, StimateIntermediateResponseParameter> result = new HashMap<>(2);
				result.put("module", new StimateIntermediateResponseParameter(SALARY_MODULE));
				result.put("token", new StimateIntermediateResponseParameter("SetRendSelection"));

				Map<String, StimateIntermediateResponseParameter> params = new HashMap<>(5);
				params.put("SectionID", new StimateIntermediateResponseParameter(context.getSectionId()));
				params.put("Current", new StimateIntermediateResponseParameter(context.getActiveId()));
				params.put("Year", new StimateIntermediateResponseParameter(context.getYear()));
				params.put("Month", new StimateIntermediateResponseParameter(context.getMonth()));
				result.put("Params", new StimateIntermediateResponseParameter(params));
				return result;
			}

			@Override
			public void handleActivateRange(Map<String, StimateIntermediateResponseParameter> params) {
				String year = params.containsKey("Year") ? params.get("Year").asString() : null;
				String month = params.containsKey("Month") ? params.get("Month").asString() : null;
				String caption = null;
				String payTypeSet = null;
				String rangeObjType = params.containsKey("RangeObjType") ? params.get("RangeObjType").asString() : null;
				String titleText = params.containsKey("Title") ? params.get("Title").asString() : null;

				syncData(year, month, caption, payTypeSet, rangeObjType, titleText);
				reloadCommonGrid();
			}

			@Override
			public void handleRefreshAmounts() {
				reloadCommonGrid();
			}

		});
	}

	/**
	 * Requires the grid to exist. It resets renderings, then refreshes, passing the context's
	 * selected ids so the wanted rows can be selected after loading.
	 */
	private void reloadCommonGrid() {
		recordSetControl.executeAndRefresh(
				"Загрузка...",
				context.getSelectedIds(),
				requestBuilder.createResetRenderingsRequest(),
				requestBuilder.createRefreshRequest());
	}

	/**
	 * On the first success this syncs period and titles from the layout, then fetches detail
	 * metadata for the resulting year and month and builds the multi-panel container. Later calls
	 * only swap the grid column layout and rebuild the existing grid.
	 */
	private void reloadCommonGridMetadata() {
		SalaryRpc.Async.payrollGetTableLayout(
				context.getSectionId(),
				context.getCategory(),
				new ClientAsyncCallback<PayrollCommonMetadata>() {

					@Override
					protected void success(PayrollCommonMetadata payrollMetadata) {
						// Adds the base columns to the received layout before it is used in either
						// branch.
						PayrollCommonMetadata pcm = (PayrollCommonMetadata) PayrollColumnMetadataUtil.addBaseColumns((BaseTableMetadata) payrollMetadata);
						if (recordSetControl == null) {
							// Runs before the detail request so that request uses the layout's
							// year and month.
							syncData(pcm.getYear(), pcm.getMonth(), pcm.getCaption(), pcm.getPayTypeSet(), pcm.getRangeObjType(), pcm.getTitle());
							SalaryRpc.Async.getPayrollDetailsMetadata(
									context.getSectionId(),
									context.getYear(),
									context.getMonth(),
									new ClientAsyncCallback<SimpleTableMetadata[]>() {

										@Override
										protected void success(SimpleTableMetadata[] result) {
											pcm.setDetails(result);
											multiPanelContainer = new StimateMultiPanelContainer(
													pcm,
													hvp -> {
														// Compares by identity: only the root metadata
														// object gets the master grid, and every other panel
														// becomes a detail grid bound to the master control.
														if (hvp.getBaseTableMetadata() == pcm) {
															createCommonGrid(pcm, hvp);
															centerWrapContainer.add(gridView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

															customizeNavigationBar(true);
															return centerWrapContainer;
														}
														return new PayrollDetailGrid(
																(SimpleTableMetadata) hvp.getBaseTableMetadata(),
																context,
																RecordSetControl.asMasterHandler(recordSetControl));
													});
											borderLayoutContainer.setCenterWidget(multiPanelContainer);
											borderLayoutContainer.forceLayout();
											buttonBar.clearSizeCache();
											buttonBar.forceLayout();
										}

									});

						} else {
							// Keeps the existing context and loader and replaces only the grid
							// layout, so the data and selection handlers stay attached.
							recordSetContext.getTableMetadata().setGrid(pcm.getGrid());
							gridView.rebuild();
						}
					}

				});
	}

	/**
	 * Relayouts only when the label is visible; customizeNavigationBar relayouts when it becomes
	 * visible.
	 */
	private void setCategoryLabelText(String text) {
		categoryNameLabel.setText(text);
		if (categoryNameLabel.isVisible()) {
			buttonBar.forceLayout();
		}
	}

	private void setRecordTitleLableText(String text) {
		recordTitleLable.setText(text);
		if (recordTitleLable.isVisible()) {
			buttonBar.forceLayout();
		}
	}

	/**
	 * Applies each argument only when non-null; year and month change only together. Example: Year
	 * "2024" with a null month leaves the picker and context period unchanged.
	 */
	private void syncData(String year, String month, String caption, String payTypeSet, String rangeObjType, String titleText) {
		if (year != null && month != null) {
			monthDatePicker.setYearMonth(year, month, true);
			context.setYear(year);
			context.setMonth(month);
		}
		if (caption != null) {
			setCategoryLabelText(caption);
		}
		if (payTypeSet != null) {
			context.setCategory(payTypeSet);
		}
		if (rangeObjType != null) {
			context.setObjType(rangeObjType);
		}
		if (titleText != null) {
			updateHeaderText(titleText);
		}
	}

	/**
	 * With no selection all six actions are disabled. History also needs a person id. Example: the
	 * first row selected disables first and previous but leaves next and last enabled.
	 */
	private void updateActions(ActionsList actions) {
		boolean notNull = recordSetControl.getSelectedItem() != null;
		actions.get(ACTION_CLEAN_MONTH).setEnabled(notNull);
		actions.get(ACTION_HISTORY_APPOINTMENT).setEnabled(notNull && recordSetControl.getSelectedItem().getId("PersonID") != null);

		boolean isNotFirstRecord = !recordSetControl.isFirstSelected();
		boolean isNotLastRecord = !recordSetControl.isLastSelected();
		actions.get(ACTION_SELECT_FIRST).setEnabled(notNull && isNotFirstRecord);
		actions.get(ACTION_SELECT_PREV).setEnabled(notNull && isNotFirstRecord);
		actions.get(ACTION_SELECT_NEXT).setEnabled(notNull && isNotLastRecord);
		actions.get(ACTION_SELECT_LAST).setEnabled(notNull && isNotLastRecord);
	}

	/**
	 * The header bar is laid out again so the new title width is taken into account.
	 */
	private void updateHeaderText(String titleText) {
		headerLabel.setText(titleText);
		toggleButtonBar.forceLayout();
	}

	/**
	 * Ids of the two header toggle buttons: the grid with the tree, or the tabbed view of one
	 * record.
	 */
	private enum ViewMode {
		commonList, individual;
	}

}
