/*
 * Shows and edits one of three kinds of a person's address, chosen in a combo box placed above the
 * inherited panel content. The selected kind is held in currentAddressType and sent to every
 * address RPC as its ordinal string, alongside the groupId stored by the last loadData call.
 * Changing the kind, toggling the same-as-registration checkbox and deleting each end by calling
 * loadData again. loadData then either requests the address details through the inherited callback
 * or clears the panel.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;

import java.util.HashMap;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.gateway.core.model.PersonAddressData;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.RefBookMessages;
import ru.ralvotec.abi.workspace.gwt.client.Application;

public class PersonsAddressPanel extends BaseAddressPanel {
	
	/**
	 * Declaration order matters: the ordinal is sent as the type code, so registration is "0",
	 * fact is "1" and birth_place is "2". Reordering the constants changes the codes sent.
	 */
	private enum AddressType {
		registration,
		fact,
		birth_place;
	};
	
	/**
	 * Display labels used by the combo box's LabelProvider, one for each constant.
	 */
	private static final HashMap<AddressType, String> addressTypeName = new HashMap<>();
	
	static {
		addressTypeName.put(AddressType.registration, "Адрес по прописке");
		addressTypeName.put(AddressType.fact, "Фактический адрес");
		addressTypeName.put(AddressType.birth_place, "Место рождения");
	}
	
	private static final String module = "persons";
	private String groupId;
	private AddressType currentAddressType = AddressType.registration;
	/**
	 * The key provider uses the constant's name, so each type is a distinct key in the store.
	 */
	private ComboBox<AddressType> typeComboBox = new ComboBox<AddressType>(new ListStore<AddressType>(new ModelKeyProvider<AddressType>() {
		
		@Override
		public String getKey(AddressType item) {
			return item.name();
		}
	}), new LabelProvider<AddressType>() {
		@Override
		public String getLabel(AddressType item) {
			return addressTypeName.get(item);
		}
	});
	private CheckBox isFactEqualRegistrationCheckBox;
	private TextButton deleteTextButton;
	private ButtonBar buttonBar;
	
	public PersonsAddressPanel() {
		super();
		typeComboBox.setWidth(200);
		typeComboBox.getStore().add(AddressType.registration);
		typeComboBox.getStore().add(AddressType.fact);
		typeComboBox.getStore().add(AddressType.birth_place);
		typeComboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
		typeComboBox.setValue(AddressType.registration);
		typeComboBox.setAllowBlank(false);
		typeComboBox.setForceSelection(true);
		typeComboBox.setEditable(false);
		typeComboBox.setTypeAhead(false);
		typeComboBox.addSelectionHandler(event -> {
			typeComboBox.finishEditing();
		});
		// The assignment inside the argument stores the new type before it is compared. The
		// checkbox is visible only for the fact type. forceLayout re-lays out the bar after that
		// visibility change, and loadData then fetches the address of the newly chosen type.
		typeComboBox.addValueChangeHandler(event -> {
			isFactEqualRegistrationCheckBox.setVisible(
				(currentAddressType = event.getValue()) ==
				AddressType.fact);
			buttonBar.forceLayout();
			loadData(groupId);
			});
		isFactEqualRegistrationCheckBox = new CheckBox();
		isFactEqualRegistrationCheckBox.setBoxLabel("по прописке");
		isFactEqualRegistrationCheckBox.addValueChangeHandler(event -> {
			Mask.mask(this, "Изменение адреса");
			// The flag is sent as "1" when checked and "0" otherwise. On success the data is
			// reloaded so the panel shows the server's result.
			addressRpc.setFactAddressEqualRegistration(groupId, event.getValue() ? "1" : "0", new ClientAsyncCallback<Void>(this) {
				@Override
				protected void success(Void result) {
					loadData(groupId);
				}
			});
		});
		deleteTextButton = new TextButton();
		deleteTextButton.setToolTip("Удалить адрес");
		deleteTextButton.setIcon(DefaultResources.INSTANCE.remove());
		// Deletion runs only after confirmation. Cancelling returns focus to the properties grid.
		deleteTextButton.addSelectHandler(event -> 
		Application.getWorkspace().confirm("Подтверждение", "Удалить адрес сотрудника?", () -> {
			Mask.mask(this, "Удаление адреса...");
			addressRpc.deletePersonAddress(groupId, getCurrentAddressTypeAsString(), new ClientAsyncCallback<Void>() {
				@Override
				protected void success(Void result) {
					loadData(groupId);
				}
			});
		}, () -> {
			propertiesGrid.focus();
		}));
		buttonBar = new ButtonBar();
		FieldLabel fl = new FieldLabel(typeComboBox, "Вид адреса");
		fl.setLabelPad(10);
		fl.setLabelWidth(70);
		buttonBar.add(fl);
		buttonBar.add(isFactEqualRegistrationCheckBox);
		buttonBar.add(new FillToolItem());
		buttonBar.add(deleteTextButton);
		buttonBar.setHBoxLayoutAlign(HBoxLayoutContainer.HBoxLayoutAlign.MIDDLE);
		// Hidden at first because the default type is registration.
		isFactEqualRegistrationCheckBox.setVisible(false);
		// Index 0 places the bar above the content already in the container.
		container.insert(buttonBar, 0, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
	}
	@Override
	protected void detectNewAddress(final String newAddressId) {
		// Links the newly chosen address to this person under the current type. Delete is enabled
		// once this succeeds.
		addressRpc.setAddress(module, getCurrentAddressTypeAsString(), newAddressId, groupId, new ClientAsyncCallback<Void>() {
			@Override
			protected void success(Void result) {
				deleteTextButton.setEnabled(true);
			}
		});
	}
	private String getCurrentAddressTypeAsString() {
		// For example, the fact type has ordinal 1 and is sent as "1".
		return String.valueOf(currentAddressType.ordinal());
	}

	@Override
	public String getGroupId() {
		return groupId;
	}

	@Override
	public void loadData(String id) {
		groupId = id;
		Mask.mask(this, RefBookMessages.INSTANCE.loadingData());
		addressRpc.getPersonAddressData(groupId, getCurrentAddressTypeAsString(), new ClientAsyncCallback<PersonAddressData>() {
			@Override
			protected void success(PersonAddressData result) {
				// The checkbox is only refreshed for the fact type, and "1" means checked.
				if (AddressType.fact == currentAddressType) 
					isFactEqualRegistrationCheckBox.setValue("1".equals(result.getChecked()));
				deleteTextButton.setEnabled(result.getId() != null);
				// When an id exists, the details are loaded through the inherited
				// defaultSetAddressCallback. When there is none, the panel is cleared and the mask
				// set at the start of loadData is lifted directly.
				if (result.getId() != null) 
					addressRpc.getPersonAddressInfo(result.getId(), groupId, getCurrentAddressTypeAsString(), defaultSetAddressCallback);
					else {
						clearData();
						Mask.forceUnmask(PersonsAddressPanel.this);
					}
				propertiesGrid.focus();
			}
		});
		
	}
}
