/*
 * Shows two tabs, each a BaseMasterAdminView for one numeric object type: 1391 for the first tab
 * and 1390 for the second. Each int is turned into the string form that the base view's
 * constructor takes.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.admin;

import com.sencha.gxt.widget.core.client.Composite;

import java.util.Arrays;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.LazyTabPanel;

public class InterfacesView extends Composite {

    private static class View extends BaseMasterAdminView {
        View(int objType) {
            super(String.valueOf(objType));
        }
    }

    public InterfacesView() {
        LazyTabPanel<View> lazyTabPanel = new LazyTabPanel<>(
                Arrays.asList(
                        new LazyTabPanel.TabDescription<>("Секции", () -> new View(1391)),
                        new LazyTabPanel.TabDescription<>("Модули", () -> new View(1390))
                )
        );
        initWidget(lazyTabPanel);
    }

}
