/*
 * A modal OK/Cancel dialog for creating a group of objects from a given record, prefilled from
 * that record's name and inventory number. The OK button follows the amount field's validity, so
 * an amount below 1 cannot be confirmed. The "create in group" checkbox turns the inventory-number
 * and first-number fields on and off. After the dialog closes, callers read the entered values
 * through getResult as a string map.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.HTML;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.FormPanel.LabelAlign;
import com.sencha.gxt.widget.core.client.form.IntegerSpinnerField;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.refbook.model.Record;

public class CreateGroupDialog extends Dialog {

	private static final String NAME_FIELD_LABEL = "Наименование объекта";
	private static final String AMOUNT_FIELD_LABEL = "Количество";
	private static final String CREATE_IN_GROUP_CHECKBOX_LABEL = "Создать в группе";
	private static final String INVENTORY_NAMBER_FIELD_LABEL = "Инвентарный номер";
	private static final String FIRST_NUMDER_FIELD_LABEL = "Первый номер";

	private final VerticalLayoutContainer container = new VerticalLayoutContainer();
	private final TextField nameField = new TextField();
	private final IntegerSpinnerField amountField = new IntegerSpinnerField();
	private final CheckBox createInGroupCheckBox = new CheckBox();
	private final TextField inventoryNumberField = new TextField();
	private final IntegerSpinnerField firstNumberField = new IntegerSpinnerField();
	private Record targetRecord;

	public CreateGroupDialog(Record record) {
		setHeadingText("Создать группу объектов");
		setModal(true);
		setHideOnButtonClick(true);

		setWidth(320);
		setMinHeight(230);
		setMinWidth(320);

		// Must be assigned before init, which reads the record's texts.
		targetRecord = record;

		FieldLabel fl = new FieldLabel(nameField, NAME_FIELD_LABEL);
		fl.setLabelAlign(LabelAlign.TOP);
		container.add(fl, new VerticalLayoutData(1, -1));
		amountField.setMinValue(1);
		// OK is enabled or disabled whenever the amount becomes valid or invalid, with a minimum
		// value of 1.
		amountField.addValidHandler(e -> getButton(PredefinedButton.OK).setEnabled(true));
		amountField.addInvalidHandler(e -> getButton(PredefinedButton.OK).setEnabled(false));
		fl = new FieldLabel(amountField, AMOUNT_FIELD_LABEL);
		container.add(fl, new VerticalLayoutData(1, -1));

		container.add(new HTML("<hr>"));

		createInGroupCheckBox.setBoxLabel(CREATE_IN_GROUP_CHECKBOX_LABEL);
		createInGroupCheckBox.addValueChangeHandler(e -> {
			inventoryNumberField.setEnabled(e.getValue());
			firstNumberField.setEnabled(e.getValue());
		});
		container.add(createInGroupCheckBox, new VerticalLayoutData(1, -1));
		fl = new FieldLabel(inventoryNumberField, INVENTORY_NAMBER_FIELD_LABEL);
		container.add(fl, new VerticalLayoutData(1, -1));
		fl = new FieldLabel(firstNumberField, FIRST_NUMDER_FIELD_LABEL);
		container.add(fl, new VerticalLayoutData(1, -1));

		init();

		setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CANCEL);
		setWidget(container);
	}

	/**
	 * Builds the request parameters: Name, First, Count, the source record as Object, the target
	 * group, and Code when an inventory number was entered.
	 */
	public Map<String, String> getResult() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Name", nameField.getValue());
		map.put("First", firstNumberField.getValue().toString());
		map.put("Count", amountField.getValue().toString());
		map.put("Object", targetRecord.getRecordId());
		// When checked, the new objects go under the source record itself. Otherwise they go under
		// the record's own GroupID, so they become its siblings.
		map.put("Group", createInGroupCheckBox.getValue() ? targetRecord.getRecordId() : targetRecord.getId("GroupID"));
		// A null or empty inventory number leaves Code out of the map entirely.
		if (!Strings.isNullOrEmpty(inventoryNumberField.getValue())) {
			map.put("Code", inventoryNumberField.getValue());
		}
		return map;
	}

	private void init() {
		nameField.setValue(targetRecord.getText("Name"));
		amountField.setValue(1);
		// Sets the box without firing a change event, so the enable handler does not run; the two
		// dependent fields keep their default enabled state, which matches the checked box.
		createInGroupCheckBox.setValue(true, false);
		inventoryNumberField.setValue(targetRecord.getText("InvNumText"));
		firstNumberField.setValue(1);
	}

}
