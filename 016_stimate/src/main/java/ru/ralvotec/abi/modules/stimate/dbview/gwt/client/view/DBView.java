/*
 * Builds the database view screen, with a group tree on the left and a tabbed card area holding an
 * SQL script tab and a data tab. Picking exactly one group sets it as the active id in the shared
 * GroupsContext, refreshes the script view and shows that group's cached DataView. The script view
 * calls back into openData, which refreshes the active group's DataView and switches to the data
 * tab.
 */
package ru.ralvotec.abi.modules.stimate.dbview.gwt.client.view;

import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar.TabBar;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar.TabbedPanel;

/**
 *
 * Представление раздела просмотра базы данных: дерево групп, SQL-скрипт и данные.
 *
 */
public class DBView extends CompositeLayout {
    private final GroupsContext groupContext;
    private final ObjectGroupsPanel groupsPanel;
    /**
     * openData is handed to the script view as its callback for moving to the data tab.
     */
    private final SqlScriptView sqlScriptView = new SqlScriptView(this::openData);
    private final VerticalLayoutContainer dataContainer = UI.containers().vertical().build();
    private final TabBar<Component> tabBar;
    /**
     * One DataView per group id, made on first selection and reused after that, so returning to a
     * group shows the same view.
     */
    private final Map<String, DataView> dataViewCache = new HashMap<>();

    public DBView(final Section section,
            final String siteItemId) {
        this.groupContext = new GroupsContext(section.getId(), String.valueOf(0));
        this.groupsPanel = new ObjectGroupsPanel("dbview", groupContext, false);
        groupsPanel.setHeaderVisible(false);
        groupsPanel.addSelectionChangedHandler(this::onGroupChanged);
        // Each tab component is matched by identity to its caption, and any other component gets
        // null.
        this.tabBar = new TabBar<>(view -> {
            if (view == sqlScriptView) {
                return "Скрипт";
            } else if (view == dataContainer) {
                return "Данные";
            }
            return null;
        });
        final CardLayoutContainer cardLayout = new CardLayoutContainer();
        cardLayout.add(dataContainer);
        cardLayout.add(sqlScriptView);
        // Each tab item is also the card widget, so picking a tab shows that same component in the
        // card layout.
        tabBar.addSelectionHandler(e -> cardLayout.setActiveWidget(e.getSelectedItem()));
        tabBar.add(sqlScriptView);
        tabBar.add(dataContainer);
        final ContentPanel contentPanel = new TabbedPanel<>(tabBar);
        contentPanel.setWidget(cardLayout);

        initWidget(UI.containers().dock()
                .left(groupsPanel, 200)
                .center(contentPanel)
                .build());

        groupsPanel.loadObjectGroups(null, null);
        tabBar.setActive(sqlScriptView);
    }

    private void onGroupChanged(final SelectionChangedEvent<TreeItem> event) {
        final List<TreeItem> selection = event.getSelection();
        // Only a single selected group drives the views, while an empty or multi-item selection
        // just empties the data area.
        if (selection != null && selection.size() == 1) {
            final String id = selection.get(0).getId();
            groupContext.setActiveId(id);
            sqlScriptView.refresh(groupContext);
            // On first use, computeIfAbsent passes the group id to the DataView constructor.
            final DataView dataView = dataViewCache.computeIfAbsent(groupContext.getActiveId(), DataView::new);
            dataContainer.clear();
            // Layout data (1, 1) makes the view fill the container, and forceLayout applies it at
            // once.
            dataContainer.add(dataView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
            dataContainer.forceLayout();
        } else {
            dataContainer.clear();
        }
    }

    private void openData() {
        // When the active id has no cached view, for example before any group was picked, nothing
        // is refreshed and only the tab changes.
        final DataView dataView = dataViewCache.get(groupContext.getActiveId());
        if (dataView != null) {
            dataView.refresh();
        }
        tabBar.setActive(dataContainer);
    }
}
