/*
 * Builds the audit log screen: a collapsible filter panel on the west side and, once a filter is
 * applied, a read-only grid in the centre that loads records through the "audit" service's
 * HandleTable request. The constructor hands the filter panel a callback. On its first run the
 * callback creates the record-set context, control and grid view and wires them together. On each
 * later run it only reloads the control. A status-bar binding for the site item's group is
 * attached to the control and switched on or off as the view is activated or deactivated.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.views;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;
import ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.widgets.AuditFilterPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.SimpleStatusBarBinding;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;

/**
 * Activation awareness lets the workspace tell this view when it becomes active or inactive, which
 * drives the status-bar binding.
 */
public class AuditView extends AbiBorderLayoutContainer implements IsComponent.IsActivationAware {
    /**
     * Localized strings produced by GWT deferred binding; the default message is used when no
     * locale-specific text is supplied.
     */
    public interface I18n extends Messages {
        I18n MESSAGES = GWT.create(I18n.class);

        @DefaultMessage("Загрузка...")
        String loadMaskMessage();
    }

    /**
     * These three stay null until the first filter application creates them; the callback treats a
     * null recordSetControl as the sign that setup has not happened yet.
     */
    private RecordSetContext<SimpleTableMetadata> recordSetContext;
    private RecordSetControl recordSetControl;
    private GridRecordSetView2 gridRecordSetView;
    /**
     * Created in the constructor before the filter panel, so it already exists when the filter
     * callback attaches it to the control.
     */
    private SimpleStatusBarBinding statusBarBinding;

    /**
     * Filter fields for the panel: two date-picker bounds, StartDate and EndDate, and seven
     * combo-box fields, all editable, each with an id equal to its field name.
     */
    private static ParamMetadata[] createFilterParams() {
        return new ParamMetadata[] {
                new StimateFieldMetadataBuilder().id("StartDate").fieldName("StartDate").header("Начало")
                        .dataType(4).editStyle(new EditStyle[] { EditStyle.datePicker }).editable(true)
                        .asParamMetadata(),
                new StimateFieldMetadataBuilder().id("EndDate").fieldName("EndDate").header("Конец")
                        .dataType(4).editStyle(new EditStyle[] { EditStyle.datePicker }).editable(true).asParamMetadata(),

                new StimateFieldMetadataBuilder().id("EventType").fieldName("EventType").header("Событие")
                        .dataType(12).editStyle(new EditStyle[] { EditStyle.comboBox }).editable(true).asParamMetadata(),
                new StimateFieldMetadataBuilder().id("ConfigName").fieldName("ConfigName").header("Конфигурация")
                        .dataType(12).editStyle(new EditStyle[] { EditStyle.comboBox }).editable(true).asParamMetadata(),
                new StimateFieldMetadataBuilder().id("OrgName").fieldName("OrgName").header("Организация")
                        .dataType(12).editStyle(new EditStyle[] { EditStyle.comboBox }).editable(true).asParamMetadata(),
                new StimateFieldMetadataBuilder().id("UserName").fieldName("UserName").header("Пользователь")
                        .dataType(12).editStyle(new EditStyle[] { EditStyle.comboBox }).editable(true).asParamMetadata(),
                new StimateFieldMetadataBuilder().id("Address").fieldName("Address").header("IP-адрес")
                        .dataType(12).editStyle(new EditStyle[] { EditStyle.comboBox }).editable(true).asParamMetadata(),
                new StimateFieldMetadataBuilder().id("Computer").fieldName("Computer").header("Компьютер")
                        .dataType(12).editStyle(new EditStyle[] { EditStyle.comboBox }).editable(true).asParamMetadata(),
                new StimateFieldMetadataBuilder().id("Server").fieldName("Server").header("Сервер")
                        .dataType(12).editStyle(new EditStyle[] { EditStyle.comboBox }).editable(true).asParamMetadata(),
        };
    }

    /**
     * Describes the grid: thirteen sortable columns with ids "1" to "13", eight of them also
     * filterable and all 120 px wide except ADDRESS at 100. It also gives the record field list
     * and the object type for the record set.
     */
    private static SimpleTableMetadata createTableMetadata() {
        GridMetadata gm = new GridMetadata();
        gm.setColumns(new ColumnMetadata[] {
                new StimateFieldMetadataBuilder().id("1").fieldName("EVENTTIME").header("Время").dataType(1).sortable(true).width(120).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("2").fieldName("CONFIGNAME").header("Конфигурация").dataType(1).sortable(true).filterable(true).width(120).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("3").fieldName("USERNAME").header("Пользователь").dataType(1).sortable(true).filterable(true).width(120).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("4").fieldName("ADDRESS").header("IP-адрес").dataType(1).sortable(true).filterable(true).width(100).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("5").fieldName("COMPUTER").header("Компьютер").dataType(1).sortable(true).filterable(true).width(120).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("6").fieldName("EVENTTYPE").header("Событие").dataType(1).sortable(true).filterable(true).width(120).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("7").fieldName("OBJECTTYPE").header("Тип объекта").dataType(1).sortable(true).filterable(true).width(120).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("8").fieldName("OBJECTID").header("Значение объекта").dataType(1).sortable(true).width(120).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("9").fieldName("EVENTINFO").header("Информация").dataType(1).sortable(true).width(120).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("10").fieldName("SENDER").header("Дополнительно").dataType(1).sortable(true).width(120).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("11").fieldName("COUNTOF").header("Количество").dataType(1).sortable(true).width(120).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("12").fieldName("CLIENTVER").header("Версия клиента").dataType(1).sortable(true).filterable(true).width(120).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("13").fieldName("STIMWEBSRV").header("Рабочий сервер").dataType(1).sortable(true).filterable(true).width(120).asColumnMetadata(),
        });

        SimpleTableMetadata stm = new SimpleTableMetadata();
        // The field list is set apart from the columns, so it includes ID, ORGNAME and SYSUSER,
        // which no column displays.
        stm.setFields(new String[] { "ID", "EVENTTIME", "CONFIGNAME", "USERNAME", "COMPUTER", "ADDRESS", "ORGNAME", "CLIENTVER", "SYSUSER", "STIMWEBSRV", "EVENTTYPE", "OBJECTTYPE", "OBJECTID", "EVENTINFO", "SENDER" });
        stm.setGrid(gm);
        stm.setObjType("2004");

        return stm;
    }

    public AuditView(Section section, String siteItemId) {
        this.statusBarBinding = new SimpleStatusBarBinding(
                ServicesRegistry.get(StatusBarService.class).getSiteItemGroup(siteItemId)
        );

        // The grid is created lazily on the first filter application; later applications just reload it
        AuditFilterPanel filterPanel = new AuditFilterPanel(createFilterParams(), () -> {
            if (recordSetControl == null) {
                // This branch runs once per view, so the metadata is built only once. The context
                // is made read-only so the grid offers no editing.
                recordSetContext = new RecordSetContext((BaseTableMetadata) createTableMetadata());
                recordSetContext.setEditable(false);

                // Requests go to the HandleTable handler of the audit service. The control owns
                // the loader that the grid view reads from next.
                recordSetControl = new RecordSetControl(new RpcRequestBuilder("audit", "HandleTable"), recordSetContext);

                // The grid takes both the control's loader and the same context, so the grid and
                // the control share one set of metadata and one data source.
                gridRecordSetView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, new RecordSetGridColumnConfigsFactory());
                gridRecordSetView.setBorders(true);
                gridRecordSetView.setIconsColumnVisible(false);

                // Linking the view back to the control completes the two-way wiring before any
                // selection or load is requested below.
                recordSetControl.setView(gridRecordSetView);

                // The grid goes into the centre region here rather than in the constructor because
                // it does not exist until this first run.
                setCenterWidget(gridRecordSetView.asWidget());

                if (statusBarBinding != null)
                    recordSetControl.addUpdateStatusBarEventHandler(statusBarBinding);

                // Issued last, after the view and the status-bar handler are attached, so whatever
                // this first selection triggers reaches both.
                recordSetControl.selectById(null);

                // Needed because the centre widget was added after the container's earlier layout
                // pass.
                forceLayout();
            } else {
                // Later applications keep the existing grid, context and status-bar handler and
                // only reload the data.
                recordSetControl.reload();
            }
        });

        setWestWidget(filterPanel, createWestWidgetBorderLayoutData());

        // Lays out the filter panel now; the grid, if the callback creates it, gets its own layout
        // pass there.
        forceLayout();

        // Applies the filter immediately, so the grid is created and loaded as soon as the view is
        // built rather than waiting for the user.
        filterPanel.applyFilter();
    }

    @Override
    public void onActivated(SiteHost siteHost) {
        // The binding is enabled only while this view is active; onDeactivated turns it off again.
        if (statusBarBinding != null) statusBarBinding.setEnabled(true);
    }

    @Override
    public void onDeactivated(SiteHost siteHost) {
        if (statusBarBinding != null) statusBarBinding.setEnabled(false);
    }

    /**
     * The west panel starts 310 px wide and can be dragged between 100 and 400 px. It collapses
     * through a mini button and keeps a 5 px gap on its right side.
     */
    private BorderLayoutContainer.BorderLayoutData createWestWidgetBorderLayoutData() {
        BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(310);
        bld.setCollapsible(true);
        bld.setMaxSize(400);
        bld.setMinSize(100);
        bld.setSplit(true);
        bld.setMargins(new Margins(0, 5, 0, 0));
        bld.setCollapseMini(true);

        return bld;
    }
}
