/*
 * Two-pane screen for a department's grades, where the grade-group tree on the left drives a
 * GradeEditor that fetches GradeValues over DepartmentsRpc. The editor lists the values' used
 * dates in one grid and, in an inline-editable grid, the settings of the selected date. Loading
 * runs as a chain: edit fetches the values, setGradeValues fills the dates grid and selects the
 * first date, and that selection fills the settings grid. Users with admin, configurator or
 * super-user permission also get create, save, cancel and delete actions. Each save or delete
 * response reloads the editor through setGradeValues.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.cell.client.DateCell;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;
import com.sencha.gxt.widget.core.client.menu.Menu;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.departments.model.GradeValues;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.DepartmentsRpc;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.StimateClientSecurity;
import ru.ralvotec.common.shared.util.Lists;

public class GradesView extends CompositeLayout {

	
	private static class GradeEditor extends CompositeLayout {

		private static final String LAST_DATE_PATH = "lastDate";

		private final String departmentId;
		
		private final CompositeGrid<GradeValues.UsedDate> usedDatesGrid;
		
		private final CompositeGrid<GradeValues.UsedDateSettings> settingsGrid;
		
		private final ActionsList actionsList;
		
		/**
		 * Grade being edited. Its id and departmentId are parsed as integers for every RPC, so a
		 * non-numeric id makes the call throw NumberFormatException.
		 */
		private TreeItem editGrade;
		
		
		GradeEditor(String departmentId) {
			this.departmentId = departmentId;
			
			// Dated entries show the date in short format; entries without a date show their text
			// instead.
			Function<GradeValues.UsedDate, String> periodGetter = 
			    ud -> (ud.getUsedDate() != null ? 
			    		DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_SHORT).format(ud.getUsedDate()) :
			    			ud.getText());
			
			usedDatesGrid = UI.grid(GradeValues.UsedDate.class)
										.key(new GeneratedKeyProvider<>())
										.textColumn("Период", periodGetter, null, 80)
										.onSelected(this::onUsedDateSelected)
										.build();
			
			settingsGrid = 
					UI	.grid(GradeValues.UsedDateSettings.class)
						.key(GradeValues.UsedDateSettings::getId)
						.textColumn("От", GradeValues.UsedDateSettings::getStartRange, GradeValues.UsedDateSettings::setStartRange, 100)
						.textColumn("До", GradeValues.UsedDateSettings::getEndRange, GradeValues.UsedDateSettings::setEndRange, 100)
						.dateColumn("Начало", GradeValues.UsedDateSettings::getFirstDate, GradeValues.UsedDateSettings::setFirstDate,100)
										.cell(new DateCell(DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_SHORT)))
						.textColumn("Значение", GradeValues.UsedDateSettings::getValue, GradeValues.UsedDateSettings::setValue, 150)
						.textColumn("Дополнительно", GradeValues.UsedDateSettings::getInfo, GradeValues.UsedDateSettings::setInfo, 120)
						.dateColumn("Конец", GradeValues.UsedDateSettings::getLastDate, GradeValues.UsedDateSettings::setLastDate, 100)
										.path(LAST_DATE_PATH)
										.cell(new DateCell(DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_SHORT)))
						.column("Учреждение", GradeValues.UsedDateSettings::getOrganization, 
														GradeValues.UsedDateSettings::setOrganization, 
														createDepartmentsEditor())
												.label(RecordValue::getText)
						
						.inlineEditing()
						.rowStatusColumn()
						
						.build();
			
			settingsGrid.getView().setViewConfig(new GridViewConfig<GradeValues.UsedDateSettings>() {

				@Override
				public String getRowStyle(GradeValues.UsedDateSettings model, int rowIndex) {
					return null;
				}

				@Override
				public String getColStyle(GradeValues.UsedDateSettings model,
						ValueProvider<? super GradeValues.UsedDateSettings, ?> valueProvider, int rowIndex, int colIndex) {
					// Only the end-date cell of calculated rows gets the injected color style;
					// every other cell keeps the default style.
					if (model.isCalculated() && LAST_DATE_PATH.equals(valueProvider.getPath())) {
						return StyleUtils.injectColorStyle("#777777");
					}
					return null;
				}
				
			});
			
			
			initWidget(
					UI.containers().dock()
						.left(UI.containers().contentPanel("", usedDatesGrid), 0.1)
						.center(UI.containers().contentPanel("Базовый оклад", settingsGrid))
					.build()
			);
			
			
			// Without any of the three permissions, inline editing is detached and no actions or
			// context menu are created. actionsList then stays null, and the handlers that use it
			// are never registered.
			if (!StimateClientSecurity.hasAdminPermission() &&
				!StimateClientSecurity.hasConfiguratorPermission() &&
				!StimateClientSecurity.hasSuperUserPermission()) {
				
				settingsGrid.getEditing().setEditableGrid(null);
				this.actionsList = null;
				
			} else {
				
				this.actionsList = 
						UI.actions()
							.create(this::onAddUsedDateSettings)
							.save(this::saveChanges)
							.cancel(this::cancelChanges)
							.remove(this::onDeleteUsedDateSettings)
						.buildActionsList();
				
				
				final Menu contextMenu = new Menu();
				this.actionsList.addTo(contextMenu);
				
				settingsGrid.getGrid().setContextMenu(contextMenu);
				// Save and cancel are enabled when the menu opens only while the store holds
				// modified records.
				settingsGrid.getGrid().addBeforeShowContextMenuHandler(e -> updateActions());
				// Selecting another row saves all pending edits, so changes are sent without
				// pressing save.
				settingsGrid.getGrid().getSelectionModel().addSelectionChangedHandler(e -> {
					saveChanges();
				});
			}
		}
		
		
		/**
		 * Editor for the organization column: a departments-module field with combo-box and button
		 * edit styles and the given data type.
		 */
		private ComboBox<RecordValue> createDepartmentsEditor() {
			
			return new StimateField(
				new StimateFieldMetadataBuilder()
					.dataType(2773)
					.editStyle(EditStyle.comboBox, EditStyle.button)
					.module("departments")
				.asColumnMetadata()
				);
		}


		private void updateActions() {
			this.actionsList.get("save").setEnabled(!Lists.isNullOrEmpty(this.settingsGrid.getGrid().getStore().getModifiedRecords()));
			this.actionsList.get("cancel").setEnabled(!Lists.isNullOrEmpty(this.settingsGrid.getGrid().getStore().getModifiedRecords()));
		}


		/**
		 * Does nothing unless a used date is selected. The new row copies its first date and
		 * organization from the last of that date's settings, is appended at the end, and opens
		 * for editing in column 1.
		 */
		private void onAddUsedDateSettings() {
			GradeValues.UsedDate usedDate = this.usedDatesGrid.getSelectionModel().getSelectedItem();
			
			if (usedDate != null) {
				
				GradeValues.UsedDateSettings usedDateSettings = new GradeValues.UsedDateSettings();
				usedDateSettings.setId("0");
				
				if (usedDate.getSettings() != null && usedDate.getSettings().length > 0) {
					GradeValues.UsedDateSettings lastSettings = usedDate.getSettings()[usedDate.getSettings().length - 1];
					usedDateSettings.setFirstDate(lastSettings.getFirstDate());
					usedDateSettings.setOrganization(lastSettings.getOrganization());
				}
				
				int idx = this.settingsGrid.getStore().size();
				this.settingsGrid.getStore().add(idx, usedDateSettings);
				
				this.settingsGrid.getEditing().startEditing(new Grid.GridCell(idx, 1));
			}
			
		}
		

		/**
		 * Deletes the row selected in the settings grid and redraws the editor from the returned
		 * values.
		 */
		private void onDeleteUsedDateSettings() {
			DepartmentsRpc.Async.deleteUsedDateSettings(
					Integer.parseInt(departmentId), 
					Integer.parseInt(editGrade.getId()), 
					settingsGrid.getSelectionModel().getSelectedItem(), 
					new ClientAsyncCallback<GradeValues>(this) {

						@Override
						protected void success(GradeValues gradeValues) {
							setGradeValues(gradeValues);
						}
						
					});		
		}


		/**
		 * Each modified record is sent in its own RPC, and each response rebuilds both grids
		 * through setGradeValues.
		 */
		private void saveChanges() {
			for (Store.Record r : settingsGrid.getGrid().getStore().getModifiedRecords()) {
				// Committing writes the pending cell edits into the model, so the RPC carries the
				// edited values.
				r.commit(true);
				GradeValues.UsedDateSettings model = (GradeValues.UsedDateSettings) r.getModel();
				DepartmentsRpc.Async.saveUsedDateSettings(
						Integer.parseInt(departmentId), 
						Integer.parseInt(editGrade.getId()), 
						model,
						new ClientAsyncCallback<GradeValues>(this) {

							@Override
							protected void success(GradeValues gradeValues) {
								setGradeValues(gradeValues);
							}
							
						});				
			}
			
		}
		
		
		/**
		 * Discards the uncommitted edits locally; nothing is sent to the server.
		 */
		private void cancelChanges() {
			settingsGrid.getGrid().getStore().rejectChanges();
		}
		

		
		
		/**
		 * The grade is stored before the asynchronous fetch so that later save and delete calls
		 * use it.
		 */
		public void edit(TreeItem gradeItem) {
			editGrade = gradeItem;
			
			DepartmentsRpc.Async.getGradeValues(
					Integer.parseInt(departmentId), 
					Integer.parseInt(gradeItem.getId()), 
					new ClientAsyncCallback<GradeValues>(this) {

						@Override
						protected void success(GradeValues gradeValues) {
							setGradeValues(gradeValues);
						}
						
					});
			
			
			
		}

		/**
		 * Both grids are cleared first. Selecting the first used date triggers onUsedDateSelected,
		 * which refills the settings grid. With no used dates, both grids stay empty.
		 */
		protected void setGradeValues(GradeValues gradeValues) {
			settingsGrid.getStore().clear();
			usedDatesGrid.getStore().clear();
			
			if (gradeValues.getUsedDates() != null) {
				usedDatesGrid.getStore().addAll(Arrays.asList(gradeValues.getUsedDates()));
				if (usedDatesGrid.getStore().size() > 0)
					usedDatesGrid.getSelectionModel().select(usedDatesGrid.getStore().get(0), false);
			}
		}
		

		/**
		 * Replaces the settings grid's contents with the chosen date's settings and selects the
		 * first row; a date without settings leaves the grid empty.
		 */
		private void onUsedDateSelected(GradeValues.UsedDate usedDate) {
			settingsGrid.getStore().clear();
			if (usedDate.getSettings() != null) {
				settingsGrid.getStore().addAll(Arrays.asList(usedDate.getSettings()));
				if (settingsGrid.getStore().size() > 0)
					settingsGrid.getSelectionModel().select(settingsGrid.getStore().get(0), false);
			}
		}
		
		
	}
	
	
	private final ObjectGroupsPanel groupsPanel;
	
	private final GradeEditor gradeEditor;
	
	
	public GradesView(String sectionId, String departmentId) {
		
		// Grade groups for this section, loaded from the "0" root; only admins may edit the
		// groups.
		groupsPanel = new ObjectGroupsPanel(sectionId, "grades", "0", false);
		groupsPanel.setHeaderVisible(false);
		groupsPanel.addSelectionChangedHandler(e -> onGroupsSelected(e.getSelection()));
		
		groupsPanel.loadObjectGroups("0", "0");
		
		groupsPanel.setEditable(StimateClientSecurity.hasAdminPermission());
		
		initWidget(
				UI.containers().dock()
					.left(groupsPanel, 0.3)
					.center(gradeEditor = new GradeEditor(departmentId))
				.build()
		);
		
	}


	/**
	 * A grade is loaded only when the selection yields an item; otherwise the editor keeps what it
	 * already shows.
	 */
	private void onGroupsSelected(List<TreeItem> selection) {
		TreeItem gradeItem = Lists.firstNonNull(selection);
		if (gradeItem != null)
			gradeEditor.edit(gradeItem);
		
	}
 
}
