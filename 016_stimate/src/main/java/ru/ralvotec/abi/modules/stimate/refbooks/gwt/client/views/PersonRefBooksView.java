/*
 * Person reference-book screen that makes the groups panel read-only and adds a mark-and-move
 * workflow: records are marked into a set held by the outer view, shown with an extra icon, and
 * later moved in one request to the group chosen in the groups panel. A third action looks up a
 * record's group by id, reloads the groups panel at that group and reselects the record
 * afterwards. updateActions enables each action from the current selection, editability and
 * whether any records are marked.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.user.client.ui.HasWidgets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;

public class PersonRefBooksView extends RefBooksView {

	private class PersonRefBookView extends RefBookView<RefBookMetadata> {

		private static final String MOVE_MENUITEM_TEXT = "Перенести в группу";
		private static final String MARK_FOR_MOVE_IN_GROUP = "markForMoveInGroup";
		private static final String MOVE_IN_GROUP = "moveInGroup";
		private static final String SHOW_IN_GROUP = "showInGroup";

		PersonRefBookView(RefBookSettings<RefBookMetadata> settings) {
			super(settings);
		}

		@Override
		protected ActionsList createActions() {
			return ActionsBuilder.create()
				.action(MARK_FOR_MOVE_IN_GROUP, (Runnable) () -> {
					// Marking adds ids to a set, so marking a record twice keeps one entry; the
					// grid refresh redraws rows so the marker icon appears.
					List<Record> selected = recordSetControl.getSelectedItems();
					if(selected != null && !selected.isEmpty()) {
						for(Record r : selected) {
							moveRecordIds.add(r.getRecordId());
						}
						gridRecordSetView.refresh();
					}
				}).hint("Отметить для перемещения в группу")
					.icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("14")))
				.action(MOVE_IN_GROUP, (Runnable) () -> {
					recordSetControl.executeAndRefresh("Обработка запроса...",
							moveRecordIds.toArray(new String[] {}),
							requestBuilder.createMoveRequest(moveRecordIds, true),
							requestBuilder.createRefreshRequest());
					// The set is emptied as soon as the move is issued, which disables
					// MOVE_IN_GROUP and drops the marker icons at the next update and redraw.
					moveRecordIds.clear();
				}).hint("Перенести в группу")
					.icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("76")))
				.action(SHOW_IN_GROUP, (Runnable) () -> {
					// getSelectedItem is dereferenced directly; updateActions enables this action
					// only when a record is selected.
					final String recordId = recordSetControl.getSelectedItem().getRecordId();
					StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("NodeID",
							requestBuilder.createGetGroupByIdRequest(recordId),
							new BaseAsyncCallback<String>() {
								@Override
								protected void success(String result) {
									if(result != null) {
										groupsPanel.reloadRootObjectGroups(result);
										// The record that was looked up is the one reselected,
										// even if the selection changed meanwhile.
										selectAfterLoadMasterId = recordId;
									}
								}
							});
				}).hint("Показать в группе")
				.buildActionsList();
		}

		@Override
		protected LoadableAbiMenu createMenu(ActionsList actions, LoadableAbiMenu.MenuLoader loader) {
			createActions();
			LoadableAbiMenu menu = new LoadableAbiMenu();
			menu.setInsertPosition(3);
			menu.setCheckSeparator(false);
			menu.setLoader(loader);
			actions.get(SHOW_IN_GROUP).addTo(new HasWidgets[] {menu});
			actions.get(MARK_FOR_MOVE_IN_GROUP).addTo(new HasWidgets[] {menu});
			actions.get(MOVE_IN_GROUP).addTo(new HasWidgets[] {menu});

			return menu;
		}

		@Override
		protected List<String> additionalIcons(Record record) {
			// Marked records get icon 14, the same one the mark action uses; null adds no icon.
			return moveRecordIds.contains(record.getRecordId()) ? Collections.singletonList("14") : null;
		}

		@Override
		protected LoadableAbiMenu.MenuLoader createMenuLoader(boolean forceStartSeparator) {
			// The caller's separator choice is ignored; a start separator is always requested.
			return super.createMenuLoader(true);
		}

		@Override
		protected void updateActions(ActionsList actions) {
			Record active = recordSetControl.getSelectedItem();
			boolean notNull = active != null;
			boolean editable = recordSetContext.isEditable();
			actions.get(MARK_FOR_MOVE_IN_GROUP).setEnabled(editable && notNull);
			actions.get(MOVE_IN_GROUP).setEnabled(editable && !moveRecordIds.isEmpty());
			// For example, with records marked and group Clients selected the hint reads Перенести
			// в группу "Clients"; with nothing marked or no group selected it is the bare text.
			actions.get(MOVE_IN_GROUP).setHint(MOVE_MENUITEM_TEXT
					+ ((moveRecordIds.isEmpty() || (groupsPanel.getSelectedItemName() == null)
							? "" : " \"" + groupsPanel.getSelectedItemName() + "\"")));
			actions.get(SHOW_IN_GROUP).setEnabled(notNull);
		}
	}

	/**
	 * Marked record ids, kept on the outer view and read by the inner view's actions, icons and
	 * hint; cleared only after a move is issued.
	 */
	private final HashSet<String> moveRecordIds = new HashSet<>();

	public PersonRefBooksView(String siteItemId, String module, String objType, String sectionId) {
		super(siteItemId, module, objType, sectionId);
		groupsPanel.setEditable(false);
	}

	@Override
	protected RefBookView<RefBookMetadata> createRefBookView(RefBookView.RefBookSettings<RefBookMetadata> settings) {
		return new PersonRefBookView(settings);
	}
}
