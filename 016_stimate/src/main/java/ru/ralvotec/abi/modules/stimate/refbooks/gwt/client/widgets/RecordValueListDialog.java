/*
 * A modal dialog shows RecordValue items in a single-selection list and completes as if OK were
 * pressed on a double click or Enter, provided an item is selected. The OK button follows the
 * selection and is enabled only while something is selected. getSelection reports the selected
 * item, and the optional handler passed to the constructor is registered on the dialog through
 * addSelectionHandler.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.i18n.client.Messages;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.KeyNav;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.ListView;

import java.util.Arrays;

import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialog;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordValueProperties;

/**
 * Диалоговое окно, предоставляющее пользователю возможность выбрать элемент из списка значений
 */
public class RecordValueListDialog extends AbiSelectDialog<RecordValue> {

	/**
	 * A GWT Messages interface; the default message supplies the heading text when no localized
	 * variant is present.
	 */
	public interface I18n extends Messages {
		I18n MESSAGES = GWT.create(I18n.class);

		@DefaultMessage("Выберите элемент из списка")
		String windowHeader();
	}

	private final ListView<RecordValue, String> recordValueList;

	public RecordValueListDialog(RecordValue[] recordValues, SelectionHandler<RecordValue> selectionHandler) {
		// The store is keyed by the RecordValueProperties key, and the list below shows the value
		// property.
		ListStore<RecordValue> listStore = new ListStore<>(RecordValueProperties.INSTANCE.key());
		listStore.addAll(Arrays.asList(recordValues));

		recordValueList = new ListView<>(listStore, RecordValueProperties.INSTANCE.value());
		recordValueList.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
		// Registered before the first item is selected, so the initial selection already sets the
		// OK button's state.
		recordValueList.getSelectionModel().addSelectionChangedHandler(event -> setEnabledOkButton(event.getSelection()!= null && !event.getSelection().isEmpty()));
		recordValueList.getSelectionModel().select(0, false);
		recordValueList.addDomHandler((DoubleClickHandler) event -> validateAndCopmlete(), DoubleClickEvent.getType());
		// The KeyNav on the list treats Enter the same way as a double click.
		new KeyNav(recordValueList){
			@Override
			public void onEnter(NativeEvent evt) {
				validateAndCopmlete();
			}
		};
		setHeadingText(I18n.MESSAGES.windowHeader());
		setPixelSize(600, 500);
		setModal(true);
		setBlinkModal(true);
		setClosable(false);
		add(recordValueList);
		setFocusWidget(recordValueList);
		if (selectionHandler!=null){
			addSelectionHandler(selectionHandler);
		}
	}

	@Override
	public RecordValue getSelection(){
		return recordValueList.getSelectionModel().getSelectedItem();
	}

	/**
	 * Presses OK in code only when an item is selected; with no selection, a double click or Enter
	 * is ignored.
	 */
	private void validateAndCopmlete(){
		if (getSelection()!=null){
			onButtonPressed(getButton(Dialog.PredefinedButton.OK));
		}
	}
}
