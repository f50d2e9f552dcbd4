/*
 * A dialog for creating a new appointment for a person. Each call to setContexValue builds a fresh
 * NewAppointmentView for the context's section and the supplied date, shows its selectable view,
 * and enables OK only while that view reports a valid state. When the base dialog asks for a
 * result asynchronously, it fills the view's AppointmentContext with the supplied person id and
 * the selected record's id. It then sends that context through StaffRpc.changeRendering and
 * returns the reply string as a RecordValue. setContexValue must run before either getSelection
 * method, because both use the views it creates.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Date;
import java.util.function.Supplier;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.model.AppointmentContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.CustomStimateFieldDialog;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.ValidatingSelectableView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.BaseSalaryContext;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.rpc.StaffRpc;

public class NewAppointmentDialog extends CustomStimateFieldDialog {

    private NewAppointmentView newAppView;
    private ValidatingSelectableView selectableView;
    private final BaseSalaryContext staffContext;
    private final Supplier<String> personIdProvider;
    private final Supplier<Date> dateProvider;
    private HandlerRegistration validateHandlerRegistration;

    public NewAppointmentDialog(BaseSalaryContext masterContext, Supplier<String> personIdProvider, Supplier<Date> dateProvider) {
        super();
        this.personIdProvider = personIdProvider;
        this.dateProvider = dateProvider;
        this.staffContext = masterContext;
        setWidth(600);
        setHeight(600);
        setHeadingText("Новая должность");
        setResizable(false);
        setClosable(false);
        // OK stays disabled until the first valid-state event from the view created in
        // setContexValue.
        setEnabledOkButton(false);
    }

    @Override
    public RecordValue getSelection() {
        return selectableView.getSelection().getSelectedItem();
    }

    @Override
    public void setContexValue(Cell.Context cellContext, RecordValue cellValue) {
        // The previous view's handler is removed first, so an old, discarded view can no longer
        // toggle the OK button.
        if (validateHandlerRegistration != null) {
            validateHandlerRegistration.removeHandler();
        }
        // The date supplier is read again on every call, so each new view starts from the current
        // date value.
        newAppView = new NewAppointmentView(staffContext.getSectionId(), dateProvider.get());
        selectableView = newAppView.createSelectableView(StimateIntermediateResponseParameter.EMPTY);
        validateHandlerRegistration = selectableView.addValidStateChangedEventHandler(e -> setEnabledOkButton(e.isValid()));
        setWidget(selectableView.asWidget());
    }

    @Override
    protected void getSelection(AsyncCallback<RecordValue> callback) {
        AppointmentContext context = newAppView.getContext();
        context.setPersonId(personIdProvider.get());
        // Uses the synchronous getSelection, so the record chosen in the selectable view becomes
        // the context's ObjRef.
        context.setObjRef(getSelection().getId());
        StaffRpc.Async.changeRendering(context, new AsyncCallback<String>() {
            @Override
            public void onFailure(Throwable caught) {
                callback.onFailure(caught);
            }

            @Override
            public void onSuccess(String result) {
                // The returned string serves as both the id and the text of the resulting record
                // value.
                callback.onSuccess(new RecordValue(result, result));
            }
        });
    }
}
