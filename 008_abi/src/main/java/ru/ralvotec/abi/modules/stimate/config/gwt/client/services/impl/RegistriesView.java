/*
 * Registry screen with a toolbar menu that switches between two registry modules, "cfgregs" and
 * "registry", showing the chosen one in a shared container. Each module's RegistryView is built
 * once and cached, so switching back returns the same view. The toolbar's import and export
 * actions act on whichever view is current. The constructor shows "cfgregs" before building the
 * toolbar, so currentView is set before either action can fire.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.cell.core.client.ButtonCell;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIcons;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.registry.RegistryView;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.DocumentFilterPanelImages;

public class RegistriesView extends CompositeLayout {
    private final VerticalLayoutContainer container;
    /**
     * Views keyed by module name; at most two entries, one per menu item.
     */
    private final Map<String, RegistryView> viewCache = new HashMap<String, RegistryView>(2);
    /**
     * View now shown in the container; import and export delegate to it.
     */
    private RegistryView currentView;

    public RegistriesView() {
        container = UI.containers().vertical().build();
        // Must come after the container is created, because showModule clears and fills it.
        showModule("cfgregs");

        initWidget(UI.containers().vertical()
                .add(UI.toolbar()
                        .widget(createRegistryModuleSelect())
                        .actions(UI.actions()
                                .action("import", "Импорт данных", (Runnable) this::importData)
                                .action("export", "Экспорт данных", (Runnable) this::exportData)
                        )
                )
                .add(container, 1, 1)
                .build());
    }

    private Widget createRegistryModuleSelect() {
        final TextButton moduleBtn = new TextButton("");
        moduleBtn.setIconAlign(ButtonCell.IconAlign.LEFT);
        // The button starts with no text and a filter icon; after a selection it shows the chosen
        // item's icon instead.
        moduleBtn.setIcon(DocumentFilterPanelImages.INSTANCE.filterSettings());

        final Menu menu = new AbiMenu();

        final MenuItem cfgItem = new MenuItem("Конфигурация", StimateIconsHelper.getImageResource(StimateIcons.CONFIG_REG_ICON));
        final MenuItem dataItem = new MenuItem("Реестр данных", StimateIconsHelper.getImageResource(StimateIcons.DATA_REG_ICON));

        menu.addSelectionHandler(e -> {
            if (e.getSelectedItem().equals(cfgItem)) {
                showModule("cfgregs");
            } else if (e.getSelectedItem().equals(dataItem)) {
                showModule("registry");
            }

            // Runs for any selection, copying that item's icon onto the button so it marks the
            // active module.
            moduleBtn.setIcon(((MenuItem) e.getSelectedItem()).getIcon());
        });
        menu.add(cfgItem);
        menu.add(dataItem);
        moduleBtn.setMenu(menu);

        return moduleBtn;
    }

    private void showModule(String registryModule) {
        container.clear();
        // Assigning currentView here keeps it in step with what is displayed; the layout data
        // makes the view fill the container's full width and height.
        container.add(currentView = createView(registryModule), new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        container.forceLayout();
    }

    private RegistryView createView(String registryModule) {
        // Each module name is built once; for example, choosing Реестр данных twice yields the
        // same RegistryView instance both times.
        if (!viewCache.containsKey(registryModule)) {
            viewCache.put(registryModule, new RegistryView(registryModule));
        }
        return viewCache.get(registryModule);
    }

    private void importData() {
        // Acts on the module shown at the time of the click.
        currentView.importData();
    }

    private void exportData() {
        currentView.exportData();
    }

}
