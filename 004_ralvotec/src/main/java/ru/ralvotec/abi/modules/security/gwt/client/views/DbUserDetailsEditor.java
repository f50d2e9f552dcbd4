/*
 * Edits the database part of a WorkspaceUserDetails, kept in its attributes "db.username" and
 * "db.enabled". edit copies those attributes into a login field and a checkbox and keeps the
 * object. isDirty compares the widgets against the attributes, and flushValue writes them back
 * into that same object. validate first runs the form's own checks, then asks the server to check
 * a copy that carries the typed login, and marks the login field with any messages that come back.
 * A link opens a password dialog and sends the new password for the id stored under "db".
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.common.base.Objects;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.Composite;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.HashMap;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.validation.ConstraintViolation;
import ru.ralvotec.abi.common.gwt.client.validation.ValidationResult;
import ru.ralvotec.abi.common.gwt.client.widgets.ActionLink;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.common.shared.util.SafeUtils;

public class DbUserDetailsEditor extends Composite implements UserDetailsEditor {

    private final TextField username;
    private WorkspaceUserDetails value;
    private CheckBox enabled;

    /**
     * Built in a field initializer, which runs before the constructor body, so initWidget receives
     * a finished form.
     */
    private FormWidget form = UI.form()
            .field("Логин", username = new TextField())
            .required()
            .field("Доступ разрешен", enabled = new CheckBox())
            .widget(new ActionLink("Изменить пароль...", this::changePassword))
            .build();


    public DbUserDetailsEditor() {
        initWidget(form);
    }

    @Override
    public void edit(WorkspaceUserDetails value) {
        // Clears error marks left over from the previously edited user.
        form.clearValidation();
        username.setValue(value.getAttribute("db.username"));
        // The second argument, false, is the fallback given for the enabled flag.
        enabled.setValue(SafeUtils.toBoolean(value.getAttribute("db.enabled"), false));
        // Stored last. isDirty, flushValue, validate and changePassword all read it, so edit must
        // have been called before any of them.
        this.value = value;
    }

    @Override
    public boolean isDirty() {
        if (!Objects.equal(username.getValue(), value.getAttribute("db.username"))) return true;
        // The checkbox is compared as the text "true" or "false". An attribute holding "TRUE", for
        // example, differs from "true" and counts as a change.
        if (!Objects.equal(Boolean.toString(enabled.getValue()), value.getAttribute("db.enabled"))) return true;
        return false;
    }

    @Override
    public WorkspaceUserDetails flushValue() {
        value.setAttribute("db.username", username.getValue());
        // Written in the same "true"/"false" form that isDirty compares against.
        value.setAttribute("db.enabled", enabled.getValue().toString());
        return value;
    }

    @Override
    public String getHeader() {
        return "БД";
    }

    @Override
    public void validate(Consumer<Boolean> callback) {
        // When local checks fail, the server is not called and the callback gets false at once.
        if (!form.validate()) {
            callback.accept(false);
            return;
        }

        // A copy is validated so the edited value stays untouched. Its id, ids, attributes and
        // attached flag are taken over, and the two maps are copied into new HashMaps.
        WorkspaceUserDetails user = new WorkspaceUserDetails();
        user.setId(value.getId());
        user.setIds(new HashMap(value.getIds()));
        user.setAttributes(new HashMap(value.getAttributes()));
        user.setAttached(value.isAttached());

        // Only the login is synced into the copy before sending. The callback runs only when the
        // request succeeds.
        SecurityRest.$.validateDbUser(syncModel(user))
                .success(r -> onValidateRemote(r, callback));
    }

    private void changePassword(ClickEvent event) {
        PasswordChangeView.show(pwd -> {
            // The id stored under "db" is parsed as an Integer. The reply of the password change
            // is not awaited.
            SecurityRest.$.changePassword(Integer.valueOf(value.getId("db")), pwd);
        });
    }

    private WorkspaceUserDetails syncModel(WorkspaceUserDetails value) {
        value.setAttribute("db.username", username.getValue());
        return value;
    }

    private void onValidateRemote(ValidationResult r, Consumer<Boolean> callback) {
        // No violations means the data is valid.
        if (r.getConstraintViolations().isEmpty()) {
            callback.accept(true);
            return;
        }
        // Each violation on "db.username" marks the login field. Any other property throws
        // IllegalStateException, so the callback is not reached in that case.
        for (ConstraintViolation violation : r.getConstraintViolations()) {
            switch (violation.getProperty()) {
                case "db.username":
                    username.markInvalid(violation.getMessage());
                    break;
                default:
                    throw new IllegalStateException("Не найдено свойство [" +violation.getProperty() +"] для которого не валидация завершилась с ошибкой [" +violation.getMessage()+"]");
            }
        }
        callback.accept(false);


    }
}
