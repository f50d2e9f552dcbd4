/*
 * A form editor for a GroupEntity with two text fields. It is built on AbstractFormEditor, which
 * gets its binding driver and REST repository from the overrides here.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.widget.core.client.form.TextField;

import ru.ralvotec.abi.common.gwt.client.rpc.JpaRepositoryRest;
import ru.ralvotec.abi.common.gwt.client.ui.builders.FormBuilder;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.GroupRepositoryRest;
import ru.ralvotec.abi.modules.security.model.GroupEntity;

class GroupEditor extends AbstractFormEditor<GroupEntity> {
    TextField name;
    TextField description;

    @Override
    protected void buildForm(FormBuilder<GroupEntity> builder) {
        // The fields are assigned while the builder adds them, so they are set once buildForm
        // returns.
        builder.field("Наименование", name = new TextField())
                .field("Описание", description = new TextField());
    }


    /**
     * GWT.create produces the implementation of this interface through deferred binding.
     */
    interface Driver extends AbstractFormEditor.Driver<GroupEntity, GroupEditor> {
    }
    @Override
    protected <E extends AbstractFormEditor<GroupEntity>> AbstractFormEditor.Driver<GroupEntity, E> createDriver() {
        return GWT.create(Driver.class);
    }

    @Override
    protected JpaRepositoryRest<GroupEntity> getRest() {
        // Saving and loading go through the group repository client.
        return GroupRepositoryRest.$;
    }


}
