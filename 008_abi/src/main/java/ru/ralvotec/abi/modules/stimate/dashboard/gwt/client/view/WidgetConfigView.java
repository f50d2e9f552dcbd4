/*
 * Master-detail screen for configuring dashboard widgets, with a grid of WidgetConfigItem records
 * and, for a selected record, a WorkplaceWidgetView detail inside a headed panel. Once the master
 * grid is initialized, editing and the grid's single context-menu action depend on the modify
 * permission for stimate.dashboard.widget, and the grid is loaded. The master grid uses custom
 * column configs so that the program field's editor receives the row's name and widget type.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view;

import com.sencha.gxt.widget.core.client.form.Validator;
import com.sencha.gxt.widget.core.client.form.validator.EmptyValidator;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.Arrays;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.security.authz.permission.Permissions;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.EntitiesGridRpcAdapter;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.BaseDetailedEntitiesGridView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.BaseDetailedTreeView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.EntitiesGridView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.CustomColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.EntitiesGrid;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.validator.RecordSetGridValidator;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid.EntitiesGridMetadata;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.programs.WidgetConfigFieldContext;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.rpc.DashboardRpc;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.enums.WidgetType;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WidgetConfigItem;

public class WidgetConfigView extends BaseDetailedEntitiesGridView {

    /**
     * Record keys read when building the program editor context; the widget type key also gets a
     * required-value validator.
     */
    private static final String WIDGET_TYPE_COLUMN = "widgetType";
    private static final String NAME_COLUMN = "name";

    /**
     * Wraps a detail view in a content panel with a heading and passes showDetail straight through
     * to the wrapped view, so the base view can treat it as a plain detail component.
     */
    private static class DetailComponentPanel extends CompositeLayout implements BaseDetailedTreeView.DetailComponent<String> {
        private final BaseDetailedTreeView.DetailComponent<String> detail;

        DetailComponentPanel(BaseDetailedTreeView.DetailComponent<String> detail, String header) {
            this.detail = detail;
            AbiContentPanel panel = new AbiContentPanel();
            panel.setHeadingText(header);
            panel.add(detail);
            initWidget(panel);
        }

        @Override
        public void showDetail(String masterId) {
            detail.showDetail(masterId);
        }
    }

    public WidgetConfigView() {
        super(WidgetConfigItem.class, new DetailComponentPanel(new WorkplaceWidgetView(), "Параметры виджета"), true);
        // Setup that needs the grid is deferred to this handler, because the grid is created by
        // the master view and not here.
        getMasterView().addAfterGridInitializedHandler(this::afterGridInitialized);
    }

    public void afterGridInitialized(EntitiesGrid grid) {
        // The permission string is built from the widget resource and the action code m. The same
        // flag drives both grid editing and the menu item.
        final boolean canModify = ClientSecurity.get().hasPermissions(new String[]{Permissions.permissionFor("stimate.dashboard.widget", "m")});
        grid.setEditable(canModify);
        // Loading starts only here, after the grid exists, with a freshly constructed Filter.
        getMasterView().reload(new Filter());
        final RecordSetGridValidator validator = new RecordSetGridValidator(getMasterView().getGrid(), true);
        // EmptyValidator rejects an empty value, which makes widget type a required field in
        // edited rows.
        validator.setValidator(WIDGET_TYPE_COLUMN, (Validator) new EmptyValidator());
        Item clearUserWidgetPositionItem = new MenuItem("Очистить пользовательские настройки");
        clearUserWidgetPositionItem.setEnabled(canModify);
        clearUserWidgetPositionItem.addSelectionHandler(event -> clearUserWidgetPositions());
        // The menu loader answers synchronously with a one-item list, returning the same item
        // instance on each call.
        grid.setMenuLoader(callback -> callback.onSuccess(Arrays.asList(new Item[]{clearUserWidgetPositionItem})));
    }

    protected void clearUserWidgetPositions() {
        // Asks the server to clear the current user's saved widget positions; the reply goes to
        // the plain base callback.
        DashboardRpc.Async.cleanCurrentUserWidgetPositions(new BaseAsyncCallback());
    }

    @Override
    protected EntitiesGridView createMasterView(Class<?> masterEntityClass) {
        // Overrides grid creation only to swap in CustomColumnConfigsFactory, so that the
        // programId column gets a program editor whose context comes from the edited record.
        return new EntitiesGridView(masterEntityClass) {
            @Override
            protected EntitiesGrid createGrid(EntitiesGridMetadata metadata, EntitiesGridRpcAdapter rpc) {
                ColumnConfigsFactory cc = new CustomColumnConfigsFactory(null, new CustomColumnConfigsFactory.ProgramFieldInitializer(null, Arrays.asList(new String[]{"programId"})) {
                    @Override
                    protected ProgramContext createEditorContext(StimateRuntimeContext context, ColumnMetadata columnMetadata, Record record) {
                        // The widget type is stored as an id string. For example, "3" becomes 3
                        // and is passed to WidgetType.forValue, a missing id passes null, and a
                        // non-numeric id throws NumberFormatException from Integer.valueOf.
                        String sWtValue = record.getId(WIDGET_TYPE_COLUMN);
                        Integer wtValue = (sWtValue == null) ? null : Integer.valueOf(sWtValue);
                        WidgetType wt = WidgetType.forValue(wtValue);
                        return new WidgetConfigFieldContext(record.getText(NAME_COLUMN), wt);
                    }
                });
                return new EntitiesGrid(metadata, rpc, cc);
            }
        };
    }
}
