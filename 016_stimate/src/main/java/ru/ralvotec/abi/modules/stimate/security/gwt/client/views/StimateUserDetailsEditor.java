/*
 * Edits the "stimate.*" string attributes of a WorkspaceUserDetails through a GXT form. edit
 * copies those attributes into the fields and keeps the object, and syncModel writes the fields
 * back: flushValue writes into that kept object, while validate writes into a copy that is sent to
 * the server for checking. Rights are packed into one integer attribute as bit flags, and
 * workplaces into one comma-joined string. Organizations, groups and workplaces are loaded and
 * created through StimateSecurityRest. edit must run before isDirty, flushValue, validate or the
 * password link, since each of these reads the kept value.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.views;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.data.StringKeyProvider;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.validation.ConstraintViolation;
import ru.ralvotec.abi.common.gwt.client.validation.ValidationResult;
import ru.ralvotec.abi.common.gwt.client.widgets.ActionLink;
import ru.ralvotec.abi.common.gwt.client.widgets.TagsListView;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.views.PasswordChangeView;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserDetailsEditor;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;
import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Implements UserDetailsEditor for the "stimate" attribute set. The widget tree is built once in
 * the constructor and reused for each user passed to edit.
 */
public class StimateUserDetailsEditor extends Composite implements UserDetailsEditor {

    private final TextField russName;
    private final TextField engName;
    private final TextField serial;
    private final ComboBox<ConnectionOrganization> orgTypeCls;
    /**
     * The user passed to the latest edit call. It is null until the first edit.
     */
    private WorkspaceUserDetails value;
    private ComboBox<RecordValue> group;
    /**
     * Assigned in createWorkplacesSelector, which the constructor calls before the form is built.
     */
    private TagsListView<String> workplaces;
    private CheckBox rightAdmin;
    private CheckBox rightConfig;
    private CheckBox rightNoCheckUpdate;
    private CheckBox rightHidden;
    private CheckBox rightDisableChangePassword;
    private FormWidget form;
    private CheckBox enabled;
    /**
     * Shown only when the "stimate.broken" attribute converts to true.
     */
    private Label warningLabel;

    public StimateUserDetailsEditor() {
        // Must run before the form builder below, because it both creates the widget placed in the
        // form and sets the workplaces field that edit and syncModel use. The local variable holds
        // the same object as that field.
        Widget workplaces = createWorkplacesSelector();
        warningLabel = new Label("Пользователь сметы не найден!");
        warningLabel.getElement().getStyle().setColor("red");
        form = UI.form()
                .labelWidth(200)
                .fieldWidth(250)
                .widget(warningLabel)
                .field("Имя", russName = new TextField()).required()
                .field("Имя пользователя БД", engName = new TextField())
                .field("Серийный номер ЦП", serial = new TextField())
                .field("Организация",
                        orgTypeCls = UI.comboBox(ConnectionOrganization.class)
                                .restFiltered(StimateSecurityRest.$::getOrganizations)
                                .key(ConnectionOrganization::getId).label(org -> org.getName())
                                .onCreate(this::onAddOrganization).build())
                .field("Группа",
                        group = UI.comboBox(RecordValue.class).restFiltered(StimateSecurityRest.$::getGroups)
                                .key(RecordValue::getId).label(rv -> rv.getText())
                                .onCreate(this::onAddGroup).build())
                .checkboxes("Права", rightAdmin = new CheckBox("Администратор"), rightConfig = new CheckBox("Конфигуратор"))
                .field("Не проверять обновления при запуске", rightNoCheckUpdate = new CheckBox())
                .field("Скрытый пользователь", rightHidden = new CheckBox())
                .widget(new ActionLink("Изменить пароль...", this::changePassword))
                .field("Запретить смену пароля", rightDisableChangePassword = new CheckBox())
                .widget("Рабочие места", workplaces)
                .field("Доступ разрешен", enabled = new CheckBox())
                .build();
        initWidget(form);
    }

    @Override
    public void edit(WorkspaceUserDetails value) {
        form.clearValidation();
        // Cleared first so tags from a previously edited user do not carry over, since addAll
        // below appends.
        workplaces.getStore().clear();
        this.russName.setValue(value.getAttribute("stimate.russName"));
        this.warningLabel.setVisible(SafeUtils.toBoolean(value.getAttribute("stimate.broken"), false));
        this.engName.setValue(value.getAttribute("stimate.engName"));
        this.serial.setValue(value.getAttribute("stimate.serial"));
        // Guava's Splitter turns an empty string into one empty element, so this check keeps a
        // blank tag out of the list. For example, "A,B" becomes the two tags A and B.
        if (!Strings.isNullOrEmpty(value.getAttribute("stimate.workplaces")))
            this.workplaces.getStore().addAll(Splitter.on(",").splitToList(value.getAttribute("stimate.workplaces")));
        // Bit layout shared with syncModel: 1 admin, 2 skip update check, 8 configurator, 16
        // hidden, 32 password change forbidden. For example, 9 checks admin and configurator and
        // leaves the rest unchecked.
        int rights = SafeUtils.toInteger(value.getAttribute("stimate.rights"));
        this.rightAdmin.setValue((rights & 1) != 0);
        this.rightNoCheckUpdate.setValue((rights & 2) != 0);
        this.rightConfig.setValue((rights & 8) != 0);
        this.rightDisableChangePassword.setValue((rights & 32) != 0);
        this.rightHidden.setValue((rights & 16) != 0);
        // The combo value is rebuilt from the stored id and name, so the current organization
        // shows without loading the list. The test is on the id attribute only.
        if (value.getAttribute("stimate.orgTypeCls") != null)
            this.orgTypeCls.setValue(new ConnectionOrganization(SafeUtils.toInteger(value.getAttribute("stimate.orgTypeCls"), null).intValue(), value.getAttribute("stimate.orgTypeClsName")));
        else
            this.orgTypeCls.setValue(null);
        // Presence is decided by the group name. The id is taken as it stands, null or not.
        if (value.getAttribute("stimate.groupName") != null)
            this.group.setValue(new RecordValue(value.getAttribute("stimate.groupId"), value.getAttribute("stimate.groupName")));
        else
            this.group.setValue(null);
        this.enabled.setValue(SafeUtils.toBoolean(value.getAttribute("stimate.enabled"), false));
        // Stored last, after every field has been filled from it.
        this.value = value;
    }

    /**
     * Compares only name, database user name, serial, organization id and the enabled flag with
     * the kept value. Rights, group and workplaces are not part of this check.
     */
    public boolean isDirty() {
        if (!Objects.equal(russName.getValue(), value.getAttribute("stimate.russName"))) return true;
        if (!Objects.equal(engName.getValue(), value.getAttribute("stimate.engName"))) return true;
        if (!Objects.equal(serial.getValue(), value.getAttribute("stimate.serial"))) return true;
        // Converted to a string the same way syncModel stores it, so an unchanged selection
        // compares equal.
        String orgTypeClsId = orgTypeCls.getValue() != null ? Integer.toString(orgTypeCls.getValue().getId()) : null;
        if (!Objects.equal(orgTypeClsId, value.getAttribute("stimate.orgTypeCls"))) return true;
        // Boolean.toString yields "true" or "false", which is the form syncModel writes.
        if (!Objects.equal(Boolean.toString(enabled.getValue()), value.getAttribute("stimate.enabled"))) return true;
        return false;
    }

    /**
     * Writes the fields into the kept object itself and returns that same instance.
     */
    @Override
    public WorkspaceUserDetails flushValue() {
        return syncModel(value);
    }

    public String getHeader() {
        return "Смета";
    }

    /**
     * The local form check runs first. If it fails, the callback gets false and no server call is
     * made.
     */
    public void validate(Consumer<Boolean> callback) {
        if (!form.validate()) {
            callback.accept(false);
            return;
        }
        // The copy gets its own id, ids map and attribute map, so syncModel below writes into the
        // copy rather than into the maps of the kept value.
        WorkspaceUserDetails user = new WorkspaceUserDetails();
        user.setId(value.getId());
        user.setIds(new HashMap<>(value.getIds()));
        user.setAttributes(new HashMap<>(value.getAttributes()));
        user.setAttached(value.isAttached());
        // The callback is passed on and answered only from the success handler of the request.
        StimateSecurityRest.$.validateUser(syncModel(user)).success(r -> onValidateRemote(r, callback));
    }

    /**
     * An empty violation list means the user is valid. Otherwise each violation is shown on its
     * field and the callback gets false.
     */
    private void onValidateRemote(ValidationResult r, Consumer<Boolean> callback) {
        if (r.getConstraintViolations().isEmpty()) {
            callback.accept(true);
            return;
        }
        // Only the "russName" property maps to a field. Any other property throws
        // IllegalStateException, which leaves the loop before the callback is reached.
        for (ConstraintViolation violation : r.getConstraintViolations())
            switch (violation.getProperty()) {
                case "russName":
                    russName.markInvalid(violation.getMessage());
                    break;
                default:
                    throw new IllegalStateException("Не найдено свойство ["
                            + violation.getProperty()
                            + "] для которого не валидация завершилась с ошибкой ["
                            + violation.getMessage() + "]");
            }
        callback.accept(false);
    }

    private void changePassword(ClickEvent event) {
        // The user is identified by the integer in "stimate.id". The password entered in the
        // dialog is sent with it.
        PasswordChangeView.show(pwd -> StimateSecurityRest.$.changePassword(SafeUtils.toInteger(value.getAttribute("stimate.id")), pwd));
    }

    private void onAddOrganization() {
        UI.dialogs().prompt("Добавить организацию", "Введите имя новой организации", v -> {
            // Sent with id -1. The record returned by the server is added to the combo store and
            // selected.
            StimateSecurityRest.$.saveOrganization(new ConnectionOrganization(-1, v)).success(r -> {
                orgTypeCls.getStore().add(r);
                orgTypeCls.setValue(r);
            });
        });
    }

    private void onAddGroup() {
        UI.dialogs().prompt("Добавить группу", "Введите имя новой группы", v -> {
            // Sent with a null id. The saved group returned by the server is added to the store
            // and selected.
            StimateSecurityRest.$.saveGroup(new RecordValue(null, v)).success(g -> {
                group.getStore().add(g);
                group.setValue(g);
            });
        });
    }

    private Widget createWorkplacesSelector() {
        // The store is keyed by the string itself, and each tag's label is the string.
        this.workplaces = new TagsListView<>(new ListStore<String>(new StringKeyProvider()), String::toString);
        this.workplaces.setAddConsumer(this::createWorkplace);
        this.workplaces.setSelectConsumer(this::selectWorkplaces);
        return this.workplaces;
    }

    /**
     * Receives the consumer that adds tags, and passes it the texts of the records chosen in the
     * dialog.
     */
    private void selectWorkplaces(Consumer<List<String>> consumer) {
        // Snapshot taken when the dialog opens, used to hide workplaces that are already present
        // by text.
        List<String> workplaces = this.workplaces.getStore().getAll();
        UI.dialogs().<RecordValue>select().values(StimateSecurityRest.$, StimateSecurityRest::getWorkplaces)
                .filter(rv -> !workplaces.contains(rv.getText()))
                .label(rv -> rv.getText())
                .key(rv -> rv.getId())
                .onSelect(rvs -> consumer.accept(FluentIterable.from(rvs).transform(rv -> rv.getText()).toList()))
                .show();
    }

    private void createWorkplace(Consumer<String> consumer) {
        UI.dialogs().prompt("Новое рабочее место", "Имя рабочего места",
                s -> StimateSecurityRest.$.createWorkplace(new RecordValue(null, s)).map(RecordValue::getText).success(consumer));
    }

    /**
     * Writes every field into the given object and returns it. flushValue passes the kept user and
     * validate passes a copy.
     */
    private WorkspaceUserDetails syncModel(WorkspaceUserDetails value) {
        value.setAttribute("stimate.russName", russName.getValue());
        value.setAttribute("stimate.engName", engName.getValue());
        value.setAttribute("stimate.serial", serial.getValue());
        // An empty store joins to an empty string, which edit treats as no workplaces.
        value.setAttribute("stimate.workplaces", Joiner.on(",").join(this.workplaces.getStore().getAll()));
        // Built with the same bits edit reads. For example, admin plus hidden gives 1 | 16 = 17,
        // stored as "17".
        int rights = 0;
        if (rightAdmin.getValue()) rights |= 1;
        if (rightConfig.getValue()) rights |= 8;
        if (rightDisableChangePassword.getValue()) rights |= 32;
        if (rightHidden.getValue()) rights |= 16;
        if (rightNoCheckUpdate.getValue()) rights |= 2;
        value.setAttribute("stimate.rights", Integer.toString(rights));
        if (orgTypeCls.getValue() != null) {
            value.setAttribute("stimate.orgTypeCls", Integer.toString(orgTypeCls.getValue().getId()));
            value.setAttribute("stimate.orgTypeClsName", orgTypeCls.getValue().getName());
        } else {
            value.setAttribute("stimate.orgTypeCls", null);
            value.setAttribute("stimate.orgTypeClsName", null);
        }
        if (group.getValue() != null) {
            value.setAttribute("stimate.groupId", group.getValue().getId());
            value.setAttribute("stimate.groupName", group.getValue().getText());
        } else {
            // Cleared together; edit then sees no group name and empties the combo.
            value.setAttribute("stimate.groupId", null);
            value.setAttribute("stimate.groupName", null);
        }
        value.setAttribute("stimate.enabled", enabled.getValue().toString());

        return value;
    }
}
