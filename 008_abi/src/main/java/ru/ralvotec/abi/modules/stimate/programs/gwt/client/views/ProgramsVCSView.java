/*
 * Lists the programs returned by the REST getChangedPrograms call in a filterable grid and lets
 * the user commit or revert the selected ones with a comment, optionally unlocking them
 * afterwards. A successful commit, revert or lock change clears the store and reloads it. Commit
 * and revert are enabled only while rows are selected. A context menu offers a diff preview and,
 * with full VCS access, a lock takeover; the same permission adds a show-own checkbox whose value
 * is sent with each load. Rows sort by lock user then name, and unchanged rows get their own
 * style.
 */
package ru.ralvotec.abi.modules.stimate.programs.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.StoreFilterField;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.builders.ToolBarBuilder;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramTreeItem;
import ru.ralvotec.abi.modules.stimate.programs.dto.VcsActionRequest;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.rest.ProgramsRest;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.widgets.ProgramDiffPreview;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.shared.future.Future;

public class ProgramsVCSView extends CompositeLayout {
    private final CompositeGrid<ProgramTreeItem> grid;
    /**
     * Built in a field initializer, so it exists before the constructor places it on the bottom
     * toolbar and before updateActions looks the actions up by these ids.
     */
    private final ActionsList actions = UI.actions()
            .action(ACTION_COMMIT, "Зафиксировать изменения", (Runnable) this::commit)
            .action(ACTION_REVERT, "Откатить изменения", (Runnable) this::revert)
            .buildActionsList();

    private static final String ACTION_COMMIT = "commit";
    private static final String ACTION_REVERT = "revert";

    /**
     * Commit message text: commit requires non-blank trimmed text, while revert sends it
     * unchecked.
     */
    private final TextArea comment;
    /**
     * Mirrors the bottom-toolbar checkbox, starts false and is read into each commit and revert
     * request.
     */
    private boolean unblockAfterCommit;
    /**
     * Stays null unless createToolBar finds full VCS access, and getChangedPrograms then passes
     * null instead of a boolean.
     */
    private CheckBox showOwn;

    public interface ProgramsVCSViewResources extends ClientBundle {
        ProgramsVCSViewResources INSTANCE = GWT.create(ProgramsVCSViewResources.class);
        ProgramsVCSViewStyles CSS = INSTANCE.css();
        /**
         * Reading CSS initializes the interface, which runs this initializer, so the stylesheet is
         * injected before any row style is returned.
         */
        boolean[] _injected = {INSTANCE.css().ensureInjected()};

        interface ProgramsVCSViewStyles extends CssResource {
            String unchangedItem();
        }

        @Source("ProgramsVCSViewStyles.css")
        ProgramsVCSViewStyles css();
    }

    public ProgramsVCSView() {
    	StoreFilterField<ProgramTreeItem> filterField;
        // grid and comment are assigned inside this builder expression, so the handlers and
        // bindings below can only be set up after it returns.
        initWidget(UI.containers().dock()
                    .center("Программы", UI.containers().vertical()
                            .margins(2)
                            .add(createToolBar())
                            .add(filterField = createFilter())
                            .add(grid = UI.grid(ProgramTreeItem.class)
                                    .key(ProgramTreeItem::getId)
                                    .column("ID", ProgramTreeItem::getProgramId, null, 40, null)
                                    .textColumn("Наименование", ProgramTreeItem::getName, ProgramTreeItem::setName, 450)
                                    .checkColumn("Блокировка", ProgramTreeItem::isLocked, null, 100)
                                    .column("Статус", p -> convertStatus(p.getStatus()), 160)
                                    .column("Пользователь", ProgramTreeItem::getLockUser, null, 180, null)
                                    .dateColumn("Дата последнего изменения", i -> i.getProgramInfo() != null ? i.getProgramInfo().getLastUpdateDate() : null, 180)
                                    .textColumn("Комментарий", ProgramTreeItem::getNote, ProgramTreeItem::setNote)
                                    .expanded()
                                    .multiselectWithCheckboxes()
                                    .onSave(this::saveItem)
                                    .rest(ProgramsRest.$, this::getChangedPrograms)
                                    .multiselectWithCheckboxes()
                                    .build(), 1.0,1.0
                            )
                    )
                    .bottom("Комментарий", UI.containers().vertical()
                            .add(comment = createCommentWidget(), 1.0,1.0)
                            .add(UI.toolbar()
                                    .actions(actions)
                                    .checkBox("Разблокировать по окончанию операции").onValueChanged(this::onUnblockCheckboxValueChanged))
                            .build(), 0.3)
                    .build());

        grid.getSelectionModel().addSelectionChangedHandler(event -> updateActions());
        // Null lock users and names compare as empty strings; e.g. users null and "ivan" give ""
        // before "ivan", so unlocked rows sort first, and equal users fall back to name order.
        grid.getStore().addSortInfo(new Store.StoreSortInfo<>((m1, m2) -> {
            String user1 = m1.getLockUser() != null ? m1.getLockUser() : "";
            String user2 = m2.getLockUser() != null ? m2.getLockUser() : "";
            int c = user1.compareTo(user2);
            if (c == 0) {
                String nm1 = (m1.getName() != null ? m1.getName() : "");
                String nm2 = (m2.getName() != null ? m2.getName() : "");
                c = nm1.compareTo(nm2);
            }
            return c;
        }, SortDir.ASC));
        grid.getGrid().getView().setViewConfig(new GridViewConfig<ProgramTreeItem>() {
            @Override
            public String getColStyle(ProgramTreeItem model, ValueProvider<? super ProgramTreeItem, ?> vp, int rowIndex, int colIndex) {
                return "";
            }

            @Override
            public String getRowStyle(ProgramTreeItem model, int rowIndex) {
                // unchanged programs are shown with a distinct style
                if (ProgramTreeItem.Status.UNCHANGED != model.getStatus()
                        && ProgramTreeItem.Status.UNCHANGED_REMOVED != model.getStatus()) {
                    // Any status other than the two unchanged ones gets no extra row class.
                    return "";
                }
                return ProgramsVCSViewResources.CSS.unchangedItem();
            }
        });
        // Binding makes the store apply doSelect from createFilter as the user types.
        filterField.bind(grid.getStore());
        filterField.setEmptyText("Поиск по ID, наименованию, пользователю...");
        filterField.setWidth(510);

        // Called once up front so commit and revert start disabled with nothing selected.
        updateActions();
        actions.setKeyboardEventsTargets(grid);

        Menu menu = new Menu();
        ActionsBuilder actionsBuilder = UI.actions()
                .action("diff", "Посмотреть изменения", (Runnable) this::showDiff);
        // The same permission gates the show-own checkbox in createToolBar.
        if (ClientSecurity.get().hasPermissions("stimate.programs:vcsFullAccess")) {
            actionsBuilder.action("changeLock", "Заблокировать от своего имени", (Runnable) this::changeLock);
        }
        actionsBuilder.buildActionsList().addTo(menu);
        grid.setContextMenu(menu);
    }

    private StoreFilterField<ProgramTreeItem> createFilter() {
    	StoreFilterField<ProgramTreeItem> filterField = new StoreFilterField<ProgramTreeItem>() {
			@Override
			protected boolean doSelect(Store<ProgramTreeItem> store, ProgramTreeItem parent, ProgramTreeItem item, String filter) {
				// Name and lock user match case-insensitively, but the id matches as plain digits;
				// e.g. filter "12" matches id 312 or any name containing "12".
				String code = item.getName();
				if (!Strings.isNullOrEmpty(code)) {
					code = code.toLowerCase();
					if (code.indexOf(filter.toLowerCase()) != -1) return true; 
				}
				if (item.getProgramId().toString().indexOf(filter) != -1)  return true;
				if (item.getLockUser() != null && item.getLockUser().toLowerCase().indexOf(filter.toLowerCase()) != -1) return true;
				return false;
			}
		};
		return filterField;
	}

    private Future<ProgramTreeItem> saveItem(ProgramsRest rest, ProgramTreeItem item) {
        // Save hook given to the grid builder, forwarding the edited item to the REST save call
        // with a null second argument.
        return rest.save(item, null);
    }

    private Future<List<ProgramTreeItem>> getChangedPrograms(ProgramsRest rest) {
        // Loader callback that masks this view while loading; users without full access send null
        // for the show-own flag.
        return rest.getChangedPrograms(showOwn != null ? showOwn.getValue() : null).mask(this, "Загрузка программ...");
    }

    private ToolBar createToolBar() {
        ToolBarBuilder builder = UI.toolbar()
                .button("Обновить", this::reloadGrid);

        if (ClientSecurity.get().hasPermissions("stimate.programs:vcsFullAccess")) {
            showOwn = new CheckBox();
            // Checked by default, and each change reloads the grid so the flag is sent with the
            // new value.
            showOwn.setValue(true);
            showOwn.setBoxLabel("Показывать только свои");
            showOwn.addValueChangeHandler(event -> reloadGrid());
            builder.widget(showOwn);
        }
        return builder.build();
    }

    private String convertStatus(ProgramTreeItem.Status status) {
        // A null status gives null, and any constant not listed falls back to its enum name.
        if (status != null) {
            switch (status) {
                case ADDED: return "добавлена";
                case MODIFIED: return "изменена";
                case REMOVED: return "удалена";
                case UNCHANGED: return "нет изменений";
                case UNKNOWN: return "?";
                case UNCHANGED_REMOVED: return "нет изменений (удалена)";
                default:
                    return status.toString();
            }
        }
        return null;
    }

    private void changeLock() {
        // Sends the whole current selection and reloads the grid only after the call succeeds.
        ProgramsRest.$.changeLock(grid.getSelectionModel().getSelectedItems()).mask(this).successEmpty(this::reloadGrid);
    }

    private void updateActions() {
        // True when at least one row is selected; commit and revert share this one flag.
        boolean b = !grid.getSelectionModel().getSelectedItems().isEmpty();
        actions.get(ACTION_COMMIT).setEnabled(b);
        actions.get(ACTION_REVERT).setEnabled(b);
    }

    private void onUnblockCheckboxValueChanged(boolean value) {
        unblockAfterCommit = value;
    }

    private TextArea createCommentWidget() {
        return new TextArea();
    }

    private void showDiff() {
        // Uses the single selected item, not the whole multi-selection.
        ProgramDiffPreview.show(grid.getSelectionModel().getSelectedItem());
    }

    private void commit() {
        List<ProgramTreeItem> item = grid.getSelectionModel().getSelectedItems();
        // Both checks run before any request; each shows an error through the workspace and stops
        // the commit.
        if (item.isEmpty()) {
            Application.getWorkspace().error("Не выбрана ни одна программа");
            return;
        }
        // Trimmed so a comment of only spaces counts as empty.
        String commit = comment.getText().trim();
        if (Strings.isNullOrEmpty(commit)) {
            Application.getWorkspace().error("Введите текст комментария");
            return;
        }

        // unblockAfterCommit is read at click time, so toggling the checkbox affects only later
        // requests.
        ProgramsRest.$.commit(new VcsActionRequest(item, unblockAfterCommit, commit)).mask(this).success(v -> reloadGrid());
    }

    private void reloadGrid() {
        // Clearing first removes the old rows before the loader fetches again through
        // getChangedPrograms.
        grid.getStore().clear();
        grid.getGrid().getLoader().load();
    }

    private void revert() {
        List<ProgramTreeItem> item = grid.getSelectionModel().getSelectedItems();
        if (item.isEmpty()) {
            Application.getWorkspace().error("Не выбрана ни одна программа");
            return;
        }
        // Unlike commit, revert needs no comment and sends the text untrimmed, possibly empty.
        ProgramsRest.$.revert(new VcsActionRequest(item, unblockAfterCommit, comment.getText())).mask(this).success(v -> reloadGrid());
    }
}
