/*
 * Shows and saves a group's code and name from the database. Selecting a group, either directly or
 * through a GroupSummary, loads the full entity with its dependencies and fills the two fields.
 * save() copies the fields into the entity it holds, sends that entity through
 * GroupRepositoryRest, keeps the server's result, and fires an after-save event carrying a
 * GroupSummary built from that result. Before anything has been loaded, the entity held is a new
 * unsaved group.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.form.TextField;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.GroupRepositoryRest;
import ru.ralvotec.abi.modules.security.model.GroupEntity;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;
import ru.ralvotec.common.gwt.client.events.BeforeSaveEvent;
import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Класс формы для отображения детальной информации о группе
 *
 */
public class DbGroupDetailsForm extends CompositeLayout implements GroupDetailsForm {

    private TextField name;
    private TextField description;

    /**
     * Replaced by the loaded entity after each selection and by the server's result after each
     * save.
     */
    private GroupEntity selected = new GroupEntity("group", "Новая группа", null);

    public DbGroupDetailsForm() {
        // The field labelled "Код" edits the group's name and the one labelled "Наименование"
        // edits its description; the save button calls save().
        initWidget(UI.form()
                .field("Код", name = new TextField())
                .field("Наименование", description = new TextField())
                .saveButton(this::save)
                .build());
    }

    @Override
    public String getDescription() {
        return "БД";
    }

    private void save() {
        // Copies the fields into the held entity before sending it, so any properties the form
        // does not show keep their loaded values.
        selected.setName(name.getValue());
        selected.setDescription(description.getValue());

        GroupRepositoryRest.$.save(selected)
                .success(r -> {
                    // Later saves send the entity the server returned, including its id.
                    selected = r;
                    AfterSaveEvent.fire(this, toGroupSummary(r));
                });
    }

    private GroupSummary toGroupSummary(GroupEntity group){
        // Needs a non-null id, which the server's result supplies. The summary's label comes from
        // the description, and its source is "db".
        return new GroupSummary(group.getId().toString(), group.getDescription(), "db");
    }

    @Override
    public void onGroupSelected(GroupEntity role) {
        GroupRepositoryRest.$.findOneWithDependencies(role.getId())
                .success(this::onDetailsLoaded);
    }

    @Override
    public void setValue(GroupSummary role) {
        // Converts the summary's string id to an integer and then loads exactly as onGroupSelected
        // does.
        GroupRepositoryRest.$.findOneWithDependencies(SafeUtils.toInteger(role.getId()))
                .success(this::onDetailsLoaded);
    }

    public HandlerRegistration addBeforeSaveHandler(BeforeSaveEvent.BeforeSaveEventHandler<GroupSummary> handler) {
        return addHandler(handler, BeforeSaveEvent.TYPE);
    }

    @Override
    public HandlerRegistration addAfterSaveHandler(AfterSaveEvent.AfterSaveEventHandler<GroupSummary> handler) {
        return addHandler(handler, AfterSaveEvent.TYPE);
    }

    /**
     * Replaces the held entity, so a later save writes into the loaded group rather than a new
     * one.
     */
    private void onDetailsLoaded(GroupEntity role) {
        selected = role;
        name.setValue(role.getName());
        description.setValue(role.getDescription());
    }
}
