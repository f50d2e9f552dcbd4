/*
 * Extends AppointmentView with a south "Параметры" panel whose fields write straight into one
 * AppointmentContext through value-change handlers, so getContext returns whatever the user last
 * set. The context is created with object type 2710. The panel sets defaults that fire their
 * handlers and so pre-fill the context: a start date on the first day of the next month, a
 * separate timesheet flag of true, a rate of 1.0 and the first job mode. Job modes are fetched
 * from StaffRpc for the group's active id, both while the panel is built and on every load. Each
 * reply refills the store and selects its first entry.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets;

import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.StringLabelProvider;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.DateField;
import com.sencha.gxt.widget.core.client.form.DoubleSpinnerField;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.FieldSet;
import com.sencha.gxt.widget.core.client.form.NumberPropertyEditor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import ru.ralvotec.abi.common.gwt.client.data.StringKeyProvider;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiComboBoxCell;
import ru.ralvotec.abi.gateway.salary.model.AppointmentContext;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.rpc.StaffRpc;
import ru.ralvotec.common.shared.util.Lists;

public class NewAppointmentView extends AppointmentView {

    /**
     * Created inside createParamsPanel; the job-mode callback checks it for null before touching
     * the store.
     */
    private ComboBox<String> jobModes;
    private ListStore<String> jobModesStore;
    private final AppointmentContext context;
    /**
     * Start-date seed; createParamsPanel replaces null with today and then moves it to the first
     * day of the following month.
     */
    private Date date;

    public NewAppointmentView(String sectionId, Date date) {
        super(sectionId);
        this.context = new AppointmentContext();
        context.setObjType(String.valueOf(2710));
        this.date = date;
        // Runs after context and date are assigned, because the panel's handlers write into
        // context and its start field reads date.
        this.container.setSouthWidget(createParamsPanel(), createSoutWidgetDorderLayoutData());
    }

    public AppointmentContext getContext() {
        return context;
    }

    @Override
    protected void load() {
        // Job modes are requested before the base load runs, so the combo is refreshed whenever
        // the view reloads.
        loadJobModes();
        super.load();
    }

    private FieldSet createParamsPanel() {
        FieldSet paramsPanel = new FieldSet();
        paramsPanel.setHeadingText("Параметры");
        VerticalLayoutContainer vlc = new VerticalLayoutContainer();

        VerticalLayoutContainer vlc2 = new VerticalLayoutContainer();

        final DateField start = new DateField();
        // Registered before setValue(date, true) below, so the default start date is written into
        // the context when that call fires the event.
        start.addValueChangeHandler(e -> {
            context.setFirstDate(e.getValue());
        });
        start.setWidth(120);
        if (date == null) {
            date = new Date();
        }
        // appointment starts on the first day of the next month
        date.setDate(1);
        // Example: a seed of 31 Jan becomes 1 Jan and then 1 Feb. Setting the day to 1 first
        // avoids 31 Feb rolling over into March, and a December seed rolls over to 1 Jan of the
        // next year.
        date.setMonth(date.getMonth() + 1);
        start.setValue(date, true);
        vlc.add(new FieldLabel(start, "Назначение"));
        final DateField finish = new DateField();
        finish.addValueChangeHandler(e -> context.setLastDate(e.getValue()));
        finish.setWidth(120);
        vlc.add(new FieldLabel(finish, "Снятие"));
        final CheckBox newRendering = new CheckBox();
        newRendering.addValueChangeHandler(e -> context.setNewRendering(e.getValue()));
        // Passing true fires the handler, so the context's new-rendering flag starts as true
        // without any user action.
        newRendering.setValue(true, true);
        newRendering.setBoxLabel("Вести отдельный табель по должности");
        vlc.add(newRendering);
        jobModesStore = new ListStore<>(new StringKeyProvider());
        AbiComboBoxCell<String> jobModesCell = new AbiComboBoxCell<>(jobModesStore, new StringLabelProvider<>());
        jobModes = new ComboBox<>(jobModesCell);
        jobModes.addValueChangeHandler(e -> {
            // The job mode is stored as the entry's position in the store, so it follows the
            // server's order. Text typed into the editable combo that is not in the store gives -1
            // and leaves the context unchanged.
            int index = jobModesStore.indexOf(e.getValue());
            if (index >= 0) {
                context.setJobMode(index);
            }
        });
        // This runs the request before the combo settings below. The store is usually still empty
        // at this point, so the first mode is selected below only if the store already holds it;
        // otherwise the callback selects it.
        loadJobModes();
        jobModes.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
        jobModes.setAllowBlank(false);
        jobModes.setEditable(true);
        if (jobModesStore.size() > 0) {
            jobModes.setValue(jobModesStore.get(0));
        }
        jobModes.addSelectionHandler(e -> jobModes.finishEditing());
        FieldLabel fl1 = new FieldLabel(jobModes, "Форма назначения");
        fl1.setLabelWidth(130);
        vlc2.add(fl1);
        DoubleSpinnerField jobRate = new DoubleSpinnerField();
        jobRate.addValueChangeHandler(e -> context.setRateCount(e.getValue()));
        jobRate.setPropertyEditor(new NumberPropertyEditor.DoublePropertyEditor(NumberFormat.getDecimalFormat()));
        jobRate.setWidth(60);
        jobRate.addSelectionHandler(e -> jobRate.finishEditing());
        jobRate.setIncrement(0.5d);
        // Firing the event stores 1.0 as the default rate; the spinner allows 0 to 5 in steps of
        // 0.5.
        jobRate.setValue(1.0d, true);
        jobRate.setMinValue(0);
        jobRate.setMaxValue(5.0d);
        FieldLabel fl2 = new FieldLabel(jobRate, "Число занимаемых ставок");
        fl2.setLabelWidth(220);
        vlc2.add(fl2);
        HorizontalLayoutContainer hlc = new HorizontalLayoutContainer();
        hlc.add(vlc);
        hlc.add(vlc2, new HorizontalLayoutContainer.HorizontalLayoutData(-1d, -1d, new Margins(0, 0, 0, 20)));
        paramsPanel.add(hlc);
        return paramsPanel;
    }

    private BorderLayoutContainer.BorderLayoutData createSoutWidgetDorderLayoutData() {
        BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(100);
        bld.setCollapsible(false);
        bld.setFloatable(false);
        bld.setMargins(new Margins(10, 0, 0, 0));
        return bld;
    }

    private void loadJobModes() {
        // groupContext comes from the base view. On failure the store is left as it was.
        StaffRpc.Async.getJobModes(groupContext.getActiveId(), new AsyncCallback<String[]>() {
            @Override
            public void onFailure(Throwable caught) {

            }

            @Override
            public void onSuccess(String[] result) {
                // Replies are ignored while jobModes is null.
                if (jobModes != null) {
                    jobModesStore.clear();
                    // A null or empty reply leaves the store empty, so no mode is selected.
                    jobModesStore.addAll(Lists.isNullOrEmpty(result) ? Collections.emptyList() : Arrays.asList(result));
                    if (jobModesStore.size() > 0) {
                        // Firing the event runs the combo's handler, which sets job mode 0 in the
                        // context.
                        jobModes.setValue(jobModesStore.get(0), true);
                    }
                }
            }
        });
    }
}
