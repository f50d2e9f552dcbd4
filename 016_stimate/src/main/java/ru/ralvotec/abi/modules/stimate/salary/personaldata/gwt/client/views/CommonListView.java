/*
 * Shows persons by department in three panes: a department tree on the west, a collapsible person
 * search on the east, and a record grid in the center. The grid is built only when the first
 * single tree node is selected; later tree selections refresh it through the nested request
 * builder. A person id that is asked for from the search panel, the "show in group" action or the
 * activation context is stored in selectAfterLoadMasterId. It survives the asynchronous tree
 * reload, so the grid can select that person after its refresh. Row actions write option bits,
 * mark records for moving, and pin a set of records that a toggle button can filter the grid to.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views;

import com.google.common.base.Strings;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.ToggleButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.RefBooksService;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.RefBooksView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook.RefBookRpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.salary.common.gwt.client.PersonContext;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.SearchPersonPanel;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.common.shared.util.Lists;

public class CommonListView extends AbiBorderLayoutContainer implements IsComponent.IsActivationAware {

	/**
	 * Adds a filter for pinned records to the base reference-book refresh request; selection
	 * stores record ids, not records, and starts as an empty list.
	 */
	private static class CommonListViewRpcRequestBuilder extends RefBookRpcRequestBuilder<StimateRuntimeContext> {
		private boolean enableSelection;
		private List<String> selection = Collections.emptyList();

		private CommonListViewRpcRequestBuilder(StimateRuntimeContext masterContext) {
			// Every request from this builder targets the persons module with the "HandleTable"
			// command.
			super(GRID_MODULE, "HandleTable", masterContext);
		}

		@Override
		public RpcRequest createRefreshRequest() {
			RpcRequest refreshRequest = super.createRefreshRequest();
			// Both conditions are needed: a pinned set with the toggle off only recolors rows in
			// the decorator, and the toggle with nothing pinned sends no filter. For example, ids
			// "5" and "9" with the toggle on send Selection "5,9" and Selected "1".
			if (isEnableSelection() && !Lists.isNullOrEmpty(selection)) {
				refreshRequest.addCommandContent("Selection", selection.stream().collect(Collectors.joining(",")))
						.addCommandContent("Selected", "1");
			}
			return refreshRequest;
		}

		public boolean isEnableSelection() {
			return enableSelection;
		}

		public void setEnableSelection(boolean enableSelection) {
			this.enableSelection = enableSelection;
		}

		public List<String> getSelection() {
			return selection;
		}

		/**
		 * Replaces the whole set instead of merging into it, so passing an empty list clears
		 * everything pinned.
		 */
		public void setSelection(List<Record> selection) {
			this.selection = selection.stream().map(Record::getRecordId).collect(Collectors.toList());
		}

	}

	private static final String TREE_MODULE = "departments";
	private static final String TREE_OBJTYPE = String.valueOf(2790);

	private static final String GRID_MODULE = "persons";

	private static final String DEAULT_RPC_TEXT = "Обработка запроса...";

	private static final String ACTION_LOCK = "lock";

	/**
	 * Битовая маска хранимого в Options поля
	 */
	private static final int LOCK_BITMASK = 1;

	private static final String LOCK_MENUITEM_LOCK_TEXT = "Заблокировать ФИО";
	private static final String LOCK_MENUITEM_UNLOCK_TEXT = "Разблокировать ФИО";

	private static final String ACTION_ATRCHIVE = "archive";

	/**
	 * Битовая маска хранимого в Options поля
	 */
	private static final int ARCHIVE_BITMASK = 2;

	private static final String ARCHIVE_MENUITEM_IN_TEXT = "Отправить в Архив личных карточек";
	private static final String ARCHIVE_MENUITEM_OUT_TEXT = "Извлечь из Архива личных карточек";

	private static final String MOVE_MENUITEM_TEXT = "Перенести в группу";

	private static final String MARK_FOR_MOVE_IN_GROUP = "markForMoveInGroup";

	private static final String MOVE_IN_GROUP = "moveInGroup";

	private static final String SHOW_IN_GROUP = "showInGroup";

	private final static String ACTION_UNSET_SELECTION = "ACTION_UNSET_SELECTION";
	private final static String ACTION_SET_SELECTION = "ACTION_SET_SELECTION";

	/**
	 * Field names that the edit checker in createGrid makes read-only while the lock bit is set in
	 * a record's Options.
	 */
	private static final HashSet<String> LOCK_FIELDS = new HashSet<>(Arrays.asList("FIO", "SurName",
			"FirstName", "Patronymic"));

	public CommonListView(Section section) {
		// The group context is shared: the tree writes the active id into it, and the grid's
		// master context, built later, reads it.
		groupContext = new GroupsContext(section.getId(), TREE_OBJTYPE);

		groupsPanel = new ObjectGroupsPanel(TREE_MODULE, groupContext, false);
		groupsPanel.setEditable(false);
		groupsPanel.addSelectionChangedHandler(new SelectionChangedEvent.SelectionChangedHandler<TreeItem>() {

			@Override
			public void onSelectionChanged(SelectionChangedEvent<TreeItem> event) {
				List<TreeItem> selection = event.getSelection();

				// Clearing or multi-selecting tree nodes is ignored; the active group changes only
				// when exactly one node is chosen.
				if (selection != null && selection.size() == 1) {
					groupContext.setActiveId(selection.get(0).getId());
					// A null control means the grid does not exist yet, so the first department
					// fetches metadata and builds the grid instead of refreshing.
					if (recordSetControl == null) {
						loadMetadata();
					} else {
						String[] selectionIds;
						// The pending person id is consumed here so that a later department change
						// does not try to reselect it; with none, refresh receives null selection
						// ids.
						if (selectAfterLoadMasterId != null) {
							selectionIds = new String[] { selectAfterLoadMasterId };
							selectAfterLoadMasterId = null;
						} else {
							selectionIds = null;
						}
						refresh(selectionIds);
					}
				}
			}

		});

		groupsPanel.setHeadingText("Отделы");
		createSearchPanel();
		setWestWidget(groupsPanel, createWestWidgetLayoutData());
		setEastWidget(searchPersonPanel, createEastWidgetLayoutData());
		// Placeholder until createGrid replaces the center with the button bar and the grid.
		setCenterWidget(new VerticalLayoutContainer());
	}

	private final ObjectGroupsPanel groupsPanel;
	private final HashSet<String> moveRecordIds = new HashSet<>(0);

	private final ButtonBar buttonBar = new ButtonBar();
	private RefBookMetadata tableMetadata;
	private GroupsContext groupContext;
	private StimateRuntimeContext masterContext;
	private RecordSetContext<RefBookMetadata> recordSetContext;
	private RecordSetControl recordSetControl;
	private GridRecordSetView2 gridView;

	protected CommonListViewRpcRequestBuilder requestBuilder;

	protected String selectAfterLoadMasterId;

	private SearchPersonPanel searchPersonPanel;

	private ToggleButton fixSelectionButton;

	/**
	 * Reattaches the grid view to the control; this needs createGrid to have run first.
	 */
	public void activate() {
		recordSetControl.setView(gridView);
	}

	public RecordSetContext<RefBookMetadata> getRecordSetContext() {
		return recordSetContext;
	}

	public RecordSetControl getRecordSetControl() {
		return recordSetControl;
	}

	public Record getSelectedRecord() {
		return recordSetControl.getSelectedItem();
	}

	/**
	 * Выбирает заданную запись
	 */
	public void setMasterRecord(Record record) {
		// A null record leaves the current grid selection unchanged.
		if (record != null) {
			recordSetControl.selectById(record.getRecordId());
		}
	}

	/**
	 * Set by selectPersonByContext when the grid does not exist yet; createGrid runs it once,
	 * right after the view is attached.
	 */
	private Runnable recordSetControlReadyCallback;

	@Override
	public void onActivated(SiteHost siteHost) {
		String personId = PersonContext.get().getPersonId();

		if (!Strings.isNullOrEmpty(personId)) {
			SalaryRpc.Async.getPersonDepartmentId(personId, new ClientAsyncCallback<String>(this) {

				@Override
				protected void success(String departmentId) {
					// If the person's department is already active, the grid already holds that
					// person, so only selection is needed. Otherwise the id is kept for the tree
					// handler's refresh.
					if (departmentId.equals(groupContext.getActiveId())) {
						selectPersonByContext();
					} else {
						selectAfterLoadMasterId = personId;

						// selectItem returning false means the node is not in the loaded tree, so
						// the tree is reloaded with that department as the one to select, and the
						// person is selected after the load.
						if (!groupsPanel.selectItem(departmentId)) {
							groupsPanel.reloadRootObjectGroups(null, departmentId, new ClientAsyncCallback<TreeItem[]>() {

								@Override
								protected void success(TreeItem[] result) {
									selectPersonByContext();
								}

							});

							// Marks the tree as loaded so that a later activation without a
							// context person does not load it again.
							groupsPanelLoaded = true;
						}
					}
				}
			});
		} else if (!groupsPanelLoaded) {
			// With no context person, the tree is loaded only on the first such activation, with
			// no preselected node.
			groupsPanelLoaded = true;
			groupsPanel.loadObjectGroups(null, null);
		}
	}

	private boolean groupsPanelLoaded;

	@Override
	public void onDeactivated(SiteHost siteHost) {
	}

	private ActionsList createActions() {
		// The HashSet absorbs duplicate ids. The grid refresh redraws rows so that the icon
		// provider shows the move marker on each marked record.
		ActionsList res = ActionsBuilder.create().action(MARK_FOR_MOVE_IN_GROUP, () -> {
			List<Record> selected = recordSetControl.getSelectedItems();

			if (selected != null && !selected.isEmpty()) {
				for (Record r : selected) {
					moveRecordIds.add(r.getRecordId());
				}

				gridView.refresh();
			}
		}).hint("Отметить для перемещения в группу").icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("14")))
				.action(MOVE_IN_GROUP, () -> {
					// Sends one move request for every marked id and then refreshes. The marks are
					// then cleared so that the next move starts from an empty set.
					recordSetControl.executeAndRefresh(DEAULT_RPC_TEXT, moveRecordIds.toArray(new String[0]), requestBuilder
							.createMoveRequest(moveRecordIds, true), requestBuilder.createRefreshRequest());
					moveRecordIds.clear();
				}).hint("Перенести в группу").icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("76")))
				.action(SHOW_IN_GROUP, () -> {
					// Asks the server for the GroupID of the selected person. A non-null result
					// loads and selects that tree node, and the tree handler then refreshes the
					// grid.
					Record sr = recordSetControl.getSelectedItem();

					StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("GroupID", new RpcRequest(
							GRID_MODULE, "GetPersonGroup").addParameter("ID", sr.getRecordId()),
							new BaseAsyncCallback<String>() {

								@Override
								protected void success(String result) {
									if (result != null) {
										// The record that was looked up is the one reselected
										// once the tree handler has refreshed the grid.
										selectAfterLoadMasterId = sr.getRecordId();

										groupsPanel.loadAndSelect(result);
									}
								}
							});
				}).hint("Показать в группе").action(ACTION_LOCK, () -> {
					// The same SetOptions request with Value 1 is sent whether or not the lock bit
					// is already set; updateActions only switches the hint and icon.
					Record sr = recordSetControl.getSelectedItem();

					recordSetControl.executeAndRefresh(DEAULT_RPC_TEXT, new String[] { sr.getRecordId() },

							new RpcRequest(GRID_MODULE, "SetOptions").addParameter("ID",
									sr.getRecordId()).addParameter("Value", LOCK_BITMASK), requestBuilder
									.createRefreshRequest());
				}).hint("Заблокировать ФИО").action(ACTION_ATRCHIVE, () -> {
					// Sends Value 2 (the archive bit) in the same way, whatever the current
					// archive state is.
					Record sr = recordSetControl.getSelectedItem();

					recordSetControl.executeAndRefresh(DEAULT_RPC_TEXT, new String[] { sr.getRecordId() },

							new RpcRequest(GRID_MODULE, "SetOptions").addParameter("ID",
									sr.getRecordId()).addParameter("Value", ARCHIVE_BITMASK), requestBuilder
									.createRefreshRequest());
				}).hint("Отправить в Архив личных карточек").action(ACTION_SET_SELECTION, "Отметить выбранных", this::setSelection)
				.action(ACTION_UNSET_SELECTION, "Снять всю отметку", this::unsetSelection).buildActionsList();
		return res;
	}

	/**
	 * Pins the current grid selection. The filter toggle is enabled only when something was
	 * pinned, and the refresh redraws the highlight and applies the filter if it is on.
	 */
	private void setSelection() {
		List<Record> selectedItems = recordSetControl.getSelectedItems();
		fixSelectionButton.setEnabled(!Lists.isNullOrEmpty(selectedItems));
		requestBuilder.setSelection(selectedItems);
		refresh();
	}

	/**
	 * Disabling the toggle does not change its value, but with an empty pinned list the builder
	 * adds no filter, so the grid shows everything.
	 */
	private void unsetSelection() {
		fixSelectionButton.setEnabled(false);
		requestBuilder.setSelection(Collections.emptyList());
		refresh();
	}

	private void refresh() {
		// Keeps the current grid selection across the reload by passing its ids.
		refresh(recordSetControl.getSelectedItems().stream().map(Record::getRecordId).toArray(String[]::new));
	}

	private void refresh(String[] selectionIds) {
		// While filtering, ids outside the pinned set cannot appear in the result, so they are
		// dropped. For example, selected "3" and "7" with only "7" pinned leaves just "7".
		if (requestBuilder.isEnableSelection() && selectionIds != null && selectionIds.length > 0) {
			selectionIds = Arrays.asList(selectionIds).stream().filter(requestBuilder.getSelection()::contains)
					.toArray(String[]::new);
		}
		// Clears the active record before the reload.
		recordSetContext.setActiveRecord(null);
		recordSetControl.executeAndRefresh(DEAULT_RPC_TEXT, selectionIds, requestBuilder.createRefreshRequest());
	}

	private BorderLayoutContainer.BorderLayoutData createEastWidgetLayoutData() {
		// The search pane starts collapsed at 250 px wide and can be resized between 150 and 400
		// px.
		BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(250);
		bld.setCollapsed(true);
		bld.setCollapsible(true);
		bld.setMaxSize(400);
		bld.setMinSize(150);
		bld.setSplit(true);
		bld.setCollapseMini(true);
		bld.setMargins(new Margins(0, 0, 0, 5));
		return bld;
	}

	private void createGrid() {
		// Uses the metadata's ObjType and the shared group context, so later refresh requests
		// carry the tree's current active id.
		masterContext = new StimateRuntimeContext(tableMetadata.getObjType(), groupContext);
		recordSetContext = new RecordSetContext<RefBookMetadata>(tableMetadata);

		recordSetContext.setAddIdToSaveRequest(true);
		recordSetContext.setExternalIconProvider(r -> {
			List<String> icons = new ArrayList<>();
			if (moveRecordIds.contains(r.getRecordId())) {
				icons.add("14");
			}
			// Options is read as an integer bit set, with 0 as the fallback. For example, "3" sets
			// both bit 1 (lock) and bit 2 (archive).
			int options = Util.parseInt((r.getText("Options")), 0);
			if ((options & LOCK_BITMASK) > 0) {
				icons.add("3");
			}
			// Returns null rather than an empty array when no icon applies.
			return Lists.isNullOrEmpty(icons) ? null : icons.toArray(new String[0]);
		});
		recordSetContext.setCellDecorator(new RecordCellDecorator() {

			@Override
			public String getRowStyle(Record r, BaseTableMetadata<?> tableMetadata) {
				// Pinned rows return the blue text style without the archive background. Other
				// rows get the grey background appended when their archive bit is set.
				String additionalStyles = "";
				if (r != null) {
					/**
					 * Серый фон для тех, кто лежит в Архиве ('ARCHIVE_BITMASK')
					 */
					int options = Util.parseInt((r.getText("Options")), 0);
					if ((options & ARCHIVE_BITMASK) > 0) {
						additionalStyles = " " + StyleUtils.injectBackgroundColorStyle("#cecece");
					}

					// The id comes from the loader so that it matches the ids stored by the
					// request builder.
					String id = recordSetControl.getStimateLoader().getRecordId(r);
					if (requestBuilder.getSelection().contains(id)) {
						return StyleUtils.injectColorStyle("#000cff") + " " + super.getRowStyle(r, tableMetadata);
					}
				}
				return super.getRowStyle(r, tableMetadata) + additionalStyles;
			}
		});

		// The decorator above reads requestBuilder only when rows render, so assigning it after
		// the decorator is defined is enough.
		requestBuilder = new CommonListViewRpcRequestBuilder(masterContext);
		recordSetControl = new RecordSetControl(requestBuilder, recordSetContext);

		/**
		 * Поля ФИО (LOCK_FIELDS) нельзя редактировать, если в Options
		 * установлен признак блокировки ФИО (LOCK_BITMASK)
		 */
		recordSetContext.setEditCellChecker((record, metadata) -> {
			// Only the name fields are checked; every other field stays editable whatever the
			// Options value.
			if (record != null && LOCK_FIELDS.contains(metadata.getFieldName())) {
				int options = Util.parseInt(record.getText("Options"), 0);
				if ((options & LOCK_BITMASK) > 0) {
					return false;
				}
			}
			return true;
		});

		// Actions must exist before the menu, which is built from them.
		recordSetContext.setActions(createActions());
		recordSetContext.setActionsUpdater(this::updateActions);
		recordSetContext.setMenu(createMenu(recordSetContext.getActions()));

		// Constructed only to wire itself to the control; the instance is not kept.
		new RecordSetGridViewActionsSupport(recordSetControl);

		gridView = new PersonalGridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext,
				new RecordSetGridColumnConfigsFactory(), masterContext);
		recordSetControl.setView(gridView);

		// Runs a person selection that was requested before the grid existed; without one the person
		// a search found meanwhile is chosen, or else the first person, as a department picked later
		// chooses it.
		if (recordSetControlReadyCallback != null) {
			recordSetControlReadyCallback.run();
		} else {
			recordSetControl.selectById(selectAfterLoadMasterId);
			selectAfterLoadMasterId = null;
		}

		// createGrid runs once, because recordSetControl is non-null afterwards, so the button is
		// added only once.
		buttonBar.add(fixSelectionButton = createFixSelectionButton());
		gridView.setBorders(true);
		// Each completed inline edit is saved immediately.
		gridView.getStimateGridInlineEditing().addCompleteEditHandler(e -> recordSetControl.saveRecord());

		// The button bar sits on top and the grid takes the remaining height.
		setCenterWidget(UI.containers().vertical().add(buttonBar).add(gridView.asWidget(), 1, 1).build());

		forceLayout();
	}

	private ToggleButton createFixSelectionButton() {
		// Starts disabled until setSelection pins at least one record. Toggling switches the
		// builder's filter and reloads the grid.
		ToggleButton fixSelectionButton = new ToggleButton("☑");
		fixSelectionButton.setToolTip("Показать только отмеченных");
		fixSelectionButton.setEnabled(false);
		fixSelectionButton.addValueChangeHandler(e -> {
			requestBuilder.setEnableSelection(e.getValue());
			refresh();
		});
		return fixSelectionButton;
	}

	private Menu createMenu(ActionsList actions) {
		// The context menu lists the row actions first, and then the pin and unpin actions after a
		// separator.
		return UI.menu(actions).action(SHOW_IN_GROUP).action(MARK_FOR_MOVE_IN_GROUP).action(MOVE_IN_GROUP).action(ACTION_LOCK)
				.action(ACTION_ATRCHIVE).separator().action(ACTION_SET_SELECTION).action(ACTION_UNSET_SELECTION).build();
	}

	private void createSearchPanel() {
		// The callback looks up the group of the person found by the search. onAny runs on both
		// success and failure; a null result, including one from an error, changes nothing.
		searchPersonPanel = new SearchPersonPanel(id -> StimateCommonRpc.Async.sendCommandReturnStringFromAttribute(
				"GroupID", new RpcRequest(GRID_MODULE, "GetPersonGroup").addParameter("ID", id),
				new BaseAsyncCallback<String>() {

					@Override
					protected void onAny(String result, Throwable caught) {
						if (result != null) {
							selectAfterLoadMasterId = id;

							groupsPanel.loadAndSelect(result);
						}
					}
				}), GRID_MODULE) {
			@Override
			protected RpcRequest createSearchPersonRequest() {
				// Read at request time; before the first department builds the grid there is no
				// table metadata yet, so no ObjType is sent, and the section is the tree's, which
				// the grid's context takes as well.
				return super.createSearchPersonRequest().addParameter("ObjType", tableMetadata != null ? tableMetadata.getObjType() : null)
						.addParameter("SectionID", groupContext.getSectionId());
			}
		};

		searchPersonPanel.setCollapsible(true);
	}

	private BorderLayoutContainer.BorderLayoutData createWestWidgetLayoutData() {
		// The department tree is 250 px wide and can be resized between 100 and 400 px; unlike the
		// search pane, it starts expanded.
		BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(250);
		bld.setMinSize(100);
		bld.setCollapsible(true);
		bld.setSplit(true);
		bld.setCollapseMini(true);
		bld.setMaxSize(400);
		bld.setMargins(new Margins(0, 5, 0, 0));
		return bld;
	}

	private void loadMetadata() {
		// The view is masked while metadata loads and unmasked in the success handler after the
		// grid is built.
		Mask.mask(this, RefBooksView.I18n.MESSAGES.loading());
		// Metadata is requested for the tree's section and the department that was just made
		// active.
		RefBooksService.Async.getRefBookMetadata(groupContext.getSectionId(), GRID_MODULE, null, groupContext.getActiveId(),
				new ClientAsyncCallback<RefBookMetadata>() {

					@Override
					protected void success(RefBookMetadata result) {
						tableMetadata = result;
						// createGrid reads tableMetadata, so the field must be assigned first.
						createGrid();

						Mask.unmask(CommonListView.this);
					}

				});
	}

	private void updateActions(ActionsList actions) {
		// Registered as the actions updater in createGrid; it enables or labels each action from
		// the single selected record and the move marks.
		final Record active = recordSetControl.getSelectedItem();
		final boolean notNull = active != null;

		actions.get(MARK_FOR_MOVE_IN_GROUP).setEnabled(notNull);
		actions.get(MOVE_IN_GROUP).setEnabled(!moveRecordIds.isEmpty());
		// The hint names the target group only while marks exist and a node is selected. For
		// example, with group A selected it reads Перенести в группу "A".
		actions.get(MOVE_IN_GROUP).setHint(MOVE_MENUITEM_TEXT + ((!moveRecordIds.isEmpty() && groupsPanel.getSelectedItemName() != null) ? (" \"" + groupsPanel.getSelectedItemName()) + "\"" : ""));

		if (notNull) {
			int options = Util.parseInt((active.getText("Options")), 0);
			boolean isLocked = (options & LOCK_BITMASK) > 0;

			// The hint and icon show the opposite of the current lock state: unlock when bit 1 is
			// set, lock otherwise.
			actions.get(ACTION_LOCK).setHint(isLocked ? LOCK_MENUITEM_UNLOCK_TEXT : LOCK_MENUITEM_LOCK_TEXT);
			actions.get(ACTION_LOCK).setIcon(
					StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon(isLocked ? "131" : "3")));

			actions.get(ACTION_ATRCHIVE).setHint((options & ARCHIVE_BITMASK) > 0 ? ARCHIVE_MENUITEM_OUT_TEXT : ARCHIVE_MENUITEM_IN_TEXT);
		}
		actions.get(ACTION_ATRCHIVE).setEnabled(notNull);
		actions.get(ACTION_LOCK).setEnabled(notNull);
		actions.get(SHOW_IN_GROUP).setEnabled(notNull);
	}

	private void selectPersonByContext() {
		// Nothing happens without a context person. If the grid exists, the person is selected at
		// once; otherwise selection is deferred to createGrid.
		if (!Strings.isNullOrEmpty(PersonContext.get().getPersonId())) {
			if (recordSetControl != null) {
				doSelectPerson();
			} else {
				recordSetControlReadyCallback = new Runnable() {

					@Override
					public void run() {
						// doSelectPerson returns false only when the context person has become
						// empty by the time the grid is built. The pending id, or null, is then
						// selected instead.
						if (!doSelectPerson()) {
							if (selectAfterLoadMasterId != null) {
								recordSetControl.selectById(selectAfterLoadMasterId);
								selectAfterLoadMasterId = null;
							} else {
								recordSetControl.selectById(null);
							}
						}
					}
				};
			}
		}
	}

	private boolean doSelectPerson() {
		String personId = PersonContext.get().getPersonId();
		Record selectedItem = recordSetControl.getSelectedItem();
		if (!Strings.isNullOrEmpty(personId)) {
			// Skips reselecting when the person is already the selected record.
			if (selectedItem == null || !Objects.equals(personId, selectedItem.getRecordId())) {
				recordSetControl.selectById(personId);
			}

			// Returns true whenever a context person exists, whether or not the selection changed.
			return true;
		} else {
			return false;
		}
	}
}
