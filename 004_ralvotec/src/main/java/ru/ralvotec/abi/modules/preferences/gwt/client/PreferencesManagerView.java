/*
 * Builds the preferences manager content: a category tree on the left listing every contributed
 * editor page, and a panel on the right showing the view of the selected page. Each page is
 * wrapped in a tree item keyed by its page id. A page's category id names the id of another page
 * under which it is nested, or is null for the top level. The tree is filled once, in the
 * constructor, and selecting an item replaces the right panel's widget.
 */
package ru.ralvotec.abi.modules.preferences.gwt.client;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.data.ValueProviders;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.preferences.gwt.client.editor.PreferencesEditorPage;
import ru.ralvotec.abi.modules.preferences.gwt.client.extensions.PreferencesClientExtensions;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;

class PreferencesManagerView extends CompositeLayout {

    static class PreferencesCategoryTreeItem {

        private final PreferencesEditorPage page;

        PreferencesCategoryTreeItem(PreferencesEditorPage page) {
            this.page = page;
        }

        public String getId() {
            return page.getId();
        }

        public String getTitle() {
            return page.getName();
        }

        public String getCategoryId() {
            return page.getCategoryId();
        }

        public PreferencesEditorPage getPage() {
            return page;
        }
    }

    /**
     * Field initializers run before the constructor body, so this group is ready when the
     * constructor builds the tree.
     */
    private PreferencesClientExtensions extensions =
            ServicesRegistry.get(Extensions.class).group(PreferencesClientExtensions.class);

    private AbiContentPanel editorPanel;
    private TreeStore<PreferencesCategoryTreeItem> store;

    PreferencesManagerView() {
        initWidget(UI.containers()
                .vertical()
                .add(UI.containers().dock()
                        .left(createCategoriesTree(), 200.0)
                        .center(createContentPanel())
                        .build(), 1.0, 1.0)
                .build());
    }

    private Widget createContentPanel() {
        editorPanel = new AbiContentPanel();
        editorPanel.setHeaderVisible(false);
        return editorPanel;
    }

    private Widget createCategoriesTree() {
        AbiContentPanel panel = new AbiContentPanel();
        panel.setHeaderVisible(false);

        store = createStore();

        Tree<PreferencesCategoryTreeItem, String> preferencesTree =
                new Tree<>(store, ValueProviders.readOnly(PreferencesCategoryTreeItem::getTitle));
        preferencesTree.getSelectionModel().addSelectionHandler(this::onTreeItemSelected);

        panel.add(preferencesTree);

        return panel;
    }

    private TreeStore<PreferencesCategoryTreeItem> createStore() {
        TreeStore<PreferencesCategoryTreeItem> store =
                new TreeStore<>(new ModelKeyProvider<PreferencesCategoryTreeItem>() {

                    @Override
                    public String getKey(PreferencesCategoryTreeItem model) {
                        return model.getId();
                    }
                });

        // Not effective algorithm, but enough for preferences :)
        Map<String, List<PreferencesCategoryTreeItem>> byCategories = extensions.getEditorPages().stream()
                .map(page -> new PreferencesCategoryTreeItem(page))
                .collect(Collectors.groupingBy(item -> item.getCategoryId() != null ? item.getCategoryId() : ""));

        // Pages are grouped by category id, with a null category mapped to the empty key that
        // marks top-level items. Each pass then attaches every group whose parent item is already
        // in the store.
        Set<Map.Entry<String, List<PreferencesCategoryTreeItem>>> entries = new HashSet<>(byCategories.entrySet());
        // Starting at -1 guarantees at least one pass, even when there are no pages and the set is
        // empty.
        int entriesPrevSize = -1;
        // repeat while each pass still attaches some categories to already added parents
        while (entries.size() != entriesPrevSize) {
            entriesPrevSize = entries.size();
            // The loop iterates over a copy because entries are removed from the set inside it.
            // Example: pages A (no category), B (category A) and C (category B). Depending on set
            // order, one pass may add only A, the next B and the next C, and then a final pass
            // that removes nothing ends the loop.
            for (Map.Entry<String, List<PreferencesCategoryTreeItem>> entry : new HashSet<>(entries)) {
                if (entry.getKey().isEmpty()) {
                    store.add(entry.getValue());
                    entries.remove(entry);
                } else {
                    // The category id is looked up as an item key, that is, as the id of another
                    // page already placed in the tree.
                    PreferencesCategoryTreeItem parent = store.findModelWithKey(entry.getKey());
                    if (parent != null) {
                        store.add(parent, entry.getValue());
                        entries.remove(entry);
                    }
                }
            }
        }
        // Leftover groups name a category id that matches no page, or form a cycle such as two
        // pages naming each other, so they can never be attached.
        if (!entries.isEmpty()) {
            // Can not create tree for categories, some category Ids are wrong (category(childId)=parentId, but parentId was not found)
            throw new IllegalStateException("Не для всех страниц настроек найдены родительские категории");
        }
        return store;
    }

    private void onTreeItemSelected(SelectionEvent<PreferencesCategoryTreeItem> e) {
        PreferencesCategoryTreeItem selectedItem = e.getSelectedItem();
        // A null selected item is ignored, which leaves the current view in place.
        if (selectedItem == null) {
            return;
        }
        PreferencesEditorPage page = selectedItem.getPage();
        // createView is called on every selection, and its widget replaces the panel's current
        // one.
        editorPanel.setWidget(page.createView());

    }

}
