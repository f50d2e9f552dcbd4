/*
 * Form editor for a role, with fields for name, description and automatic assignment. Saving goes
 * through the role REST repository, and the editor driver is made by GWT.create.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.TextField;

import ru.ralvotec.abi.common.gwt.client.rpc.JpaRepositoryRest;
import ru.ralvotec.abi.common.gwt.client.ui.builders.FormBuilder;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.RoleRepositoryRest;
import ru.ralvotec.abi.modules.security.model.RoleEntity;

class RoleEditor extends AbstractFormEditor<RoleEntity> {

	interface Driver extends AbstractFormEditor.Driver<RoleEntity, RoleEditor> {}
	
	/**
	 * Fields stay non-private because the GWT Editor framework binds sub-editors to entity
	 * properties by field name and needs access to them.
	 */
	TextField name;
	TextField description;
	CheckBox autoAssignable;

	@Override
	protected <E extends AbstractFormEditor<RoleEntity>> AbstractFormEditor.Driver<RoleEntity, E> createDriver() {
		// The generated Driver is typed to RoleEditor, while the method must return a driver for a
		// generic subtype E, so a raw cast bridges the two types.
		return (AbstractFormEditor.Driver) GWT.create(Driver.class);
	}
	
	@Override
	protected void buildForm(FormBuilder<RoleEntity> bld) {
		bld 
			.labelWidth(180)
			.field("Наименование", (Field) (name = new TextField()))
			.field("Описание", (Field) (description = new TextField()))
			.field("Назначается автоматически", autoAssignable = new CheckBox());
	
	}

	@Override
	protected JpaRepositoryRest<RoleEntity> getRest() {
		return RoleRepositoryRest.$;
	}

}
