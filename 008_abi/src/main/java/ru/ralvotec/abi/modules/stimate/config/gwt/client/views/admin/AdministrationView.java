/*
 * Holds the administration screen as two tabs whose contents are built by supplier lambdas: a
 * workplace grid with detail tabs, and an interfaces view. The nested DetailedWorkplaceView gives
 * the master view's context to each detail tab, so those tabs can read the master's active record.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.admin;

import com.google.gwt.user.client.ui.Widget;

import java.util.Arrays;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.LazyTabPanel;

public class AdministrationView extends CompositeLayout {

    public static class DetailedWorkplaceView extends DetailedRecordSetView {

        public DetailedWorkplaceView() {
            this(new WorkplaceView());
        }

        /**
         * The same masterView instance goes to super and to both detail tab factories, so every
         * detail tab shares the master's context.
         */
        public DetailedWorkplaceView(WorkplaceView masterView) {
            super(masterView, Arrays.asList(
                    new LazyTabPanel.TabDescription<>("Входящие секции", () -> new WorkplaceSectionView(masterView.getContext())),
                    new LazyTabPanel.TabDescription<>("Входящие модули", () -> new WorkplaceModulesView(masterView.getContext()))
            ));
        }

    }

    public AdministrationView() {
        LazyTabPanel<Widget> lazyTabPanel = new LazyTabPanel<>(
                Arrays.asList(
                        new LazyTabPanel.TabDescription<>("Настройка рабочих мест", () -> new DetailedWorkplaceView()),
                        new LazyTabPanel.TabDescription<>("Доступные интерфейсы", () -> new InterfacesView())
                )
        );
        initWidget(lazyTabPanel);
    }

}
